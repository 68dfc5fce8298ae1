/*
 * Exercises the contacts screens of the main activity: adding a contact from a history entry,
 * editing, deleting, the SIP-only filter, and matching caller names on the incoming screen and in
 * history. seed() writes raw contacts and their data rows straight into the content resolver
 * before launch. start() then launches on Wi-Fi with the account set and waits for the adapter's
 * first load. ring() and decline() create history entries through the service callbacks.
 * assertShown() polls the visible list rows until they match. TurnCheckingContacts replaces the
 * contacts provider to detect background queries that run at the same time.
 */
package br.com.pelretra.videogate.view.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.pelretra.videogate.AppTestSupport;
import br.com.pelretra.videogate.R;
import br.com.pelretra.videogate.controller.VideoIPMobileController;
import br.com.pelretra.videogate.main.VideoGateActivity;
import br.com.pelretra.videogate.stubs.ContactsProviderStub;
import br.com.pelretra.videogate.view.call.IncomingCallActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Contacts from the main screen: add one from a history entry, edit, delete, the SIP-only switch,
 * and contact names on the incoming screen and in the history. The device's address book is the
 * contacts provider stand-in; the SIP server's side is the engine callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	/**
	 * A full SIP URI; seeded contacts store "300@domain" without the "sip:" part, and the tests
	 * still expect the two to match.
	 */
	private static final String CALLER = "sip:300@" + AppTestSupport.DOMAIN;

	/**
	 * Set by start() or launch(); the click, text and type helpers all read from it, so a test
	 * must start first.
	 */
	private VideoGateActivity main;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.reset();
	}

	@Test
	public void addsContactFromHistoryEntry() throws Exception {
		start();
		ring(CALLER);
		decline();
		click(R.id.menu_history);
		ExpandableListView history = (ExpandableListView) main.findViewById(R.id.historyList);
		AppTestSupport.waitFor(() -> history.getChildCount() > 1);
		// Row 1 is the first call under the day header; selecting it opens the detail with Add to
		// contacts.
		history.performItemClick(history.getChildAt(1), 1, 0);
		AppTestSupport.idle();
		click(R.id.addToContacts);
		// The editor opens with the caller's SIP address already filled in.
		assertEquals(CALLER, text(R.id.contact_sip_address));
		type(R.id.contact_first_name, "Ana");
		type(R.id.contact_last_name, "Souza");
		click(R.id.contact_save);

		// Back on the history detail, the new name is shown and Add to contacts is hidden.
		assertEquals("Ana Souza", text(R.id.contactName));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.addToContacts).getVisibility());
		click(R.id.menu_contacts);
		assertShown("Ana Souza");
	}

	@Test
	public void editsNameAndKeepsAddresses() throws Exception {
		seed("Ana", "Souza", "300@" + AppTestSupport.DOMAIN, "555-1234");
		start();
		click(R.id.menu_contacts);
		assertShown("Ana Souza");
		tapContact(0);
		assertEquals("Ana", text(R.id.contact_first_name));
		type(R.id.contact_first_name, "Bia");
		click(R.id.contact_save);

		assertShown("Bia Souza");
		tapContact(0);
		assertEquals("300@" + AppTestSupport.DOMAIN, text(R.id.contact_sip_address));
		// The number was seeded as "555-1234" and is read back without the hyphen.
		assertEquals("5551234", text(R.id.contact_phone_number));
	}

	@Test
	public void nameEditKeepsTheSecondPhoneNumber() throws Exception {
		ContentResolver cr = AppTestSupport.app().getContentResolver();
		// seed() returns the raw contact id, so a second Phone row can be added to the same
		// contact.
		data(cr, seed("Caio", "Lima", null, "5551234"), Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "5559876");
		start();
		click(R.id.menu_contacts);
		tapContact(0);
		type(R.id.contact_last_name, "Souza");
		click(R.id.contact_save);

		assertShown("Caio Souza");
		List<String> numbers = new ArrayList<>();
		// Reads every phone row in the provider; only one contact exists, so these are its numbers
		// in insertion order.
		try (Cursor rows = cr.query(Data.CONTENT_URI, new String[]{Phone.NUMBER}, Data.MIMETYPE + "=?",
				new String[]{Phone.CONTENT_ITEM_TYPE}, null)) {
			while (rows.moveToNext()) {
				numbers.add(rows.getString(0));
			}
		}
		assertEquals(Arrays.asList("5551234", "5559876"), numbers);
	}

	@Test
	public void deletesContact() throws Exception {
		seed("Ana", "Souza", "300@" + AppTestSupport.DOMAIN, null);
		seed("Caio", "Lima", null, "5551234");
		start();
		click(R.id.menu_contacts);
		assertShown("Ana Souza", "Caio Lima");
		tapContact(0);
		click(R.id.contact_delete);

		assertShown("Caio Lima");
	}

	@Test
	public void sipOnlySwitchListsContactsWithSipAddress() throws Exception {
		seed("Caio", "Lima", null, "5551234");
		// Caio is seeded before Ana yet listed after her, so the list order does not follow
		// insertion order.
		seed("Ana", "Souza", "300@" + AppTestSupport.DOMAIN, null);
		start();
		click(R.id.menu_contacts);
		assertShown("Ana Souza", "Caio Lima");

		// The switch toggles: the first click hides contacts without a SIP address, the second
		// shows them again.
		click(R.id.contacts_sip_only);
		assertShown("Ana Souza");
		click(R.id.contacts_sip_only);
		assertShown("Ana Souza", "Caio Lima");
	}

	@Test
	public void sipContactNameShowsOnIncomingScreenAndInHistory() throws Exception {
		seed("Ana", "Souza", "300@" + AppTestSupport.DOMAIN, null);
		start();
		IncomingCallActivity incoming = ring(CALLER);
		// The incoming caller's URI is matched to the seeded SIP address, so the contact's name is
		// shown instead of the URI.
		assertEquals("Ana Souza", ((TextView) incoming.findViewById(R.id.incoming_caller_name)).getText().toString());
		decline();

		click(R.id.menu_history);
		assertEquals("Ana Souza", historyName());
	}

	@Test
	public void historyNamesCallerByPhoneNumber() throws Exception {
		// Stored with brackets and a space, it must still match caller 5551234.
		seed("Caio", "Lima", null, "(555) 1234");
		start();
		ring("sip:5551234@" + AppTestSupport.DOMAIN);
		decline();

		click(R.id.menu_history);
		assertEquals("Caio Lima", historyName());
	}

	@Test
	public void backgroundRefreshesTakeTurns() {
		// Swaps in the turn-checking provider before launch, so every query the app makes goes
		// through it.
		Robolectric.setupContentProvider(TurnCheckingContacts.class, ContactsContract.AUTHORITY);
		main = AppTestSupport.launch();
		VideoIPMobileController.getInstance().prepareContactsInBackground(main, main.getContentResolver());
		// The test waits for four queries in all; none of them may have run while another was
		// inside the provider.
		AppTestSupport.waitFor(() -> TurnCheckingContacts.queries.get() == 4);
		assertFalse(TurnCheckingContacts.overlapped);
	}

	/** The address book, noting whether a query comes while another is under way. */
	public static class TurnCheckingContacts extends ContactsProviderStub {
		static final AtomicInteger queries = new AtomicInteger();
		static final AtomicInteger running = new AtomicInteger();
		static final CountDownLatch second = new CountDownLatch(1);
		static volatile boolean overlapped;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			if (running.incrementAndGet() > 1) {
				overlapped = true;
				second.countDown();
			}
			try {
				// Only the first query waits, up to 1 s; later ones pass a zero timeout and go
				// straight through.
				second.await(queries.incrementAndGet() == 1 ? 1 : 0, TimeUnit.SECONDS);
				return super.query(uri, projection, selection, selectionArgs, sortOrder);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			} finally {
				running.decrementAndGet();
			}
		}
	}

	/**
	 * The device's address book already holds this contact: the host writes it to the provider.
	 */
	private static long seed(String first, String last, String sip, String phone) {
		ContentResolver cr = AppTestSupport.app().getContentResolver();
		long raw = ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		data(cr, raw, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, first, StructuredName.FAMILY_NAME, last);
		if (sip != null) {
			data(cr, raw, SipAddress.CONTENT_ITEM_TYPE, SipAddress.SIP_ADDRESS, sip);
		}
		if (phone != null) {
			data(cr, raw, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, phone);
		}
		return raw;
	}

	/**
	 * Varargs alternate column name and value, e.g. (Phone.NUMBER, "5559876") makes one put; an
	 * odd count would throw at pairs[i + 1].
	 */
	private static void data(ContentResolver cr, long raw, String mimeType, String... pairs) {
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, raw);
		values.put(Data.MIMETYPE, mimeType);
		for (int i = 0; i < pairs.length; i += 2) {
			values.put(pairs[i], pairs[i + 1]);
		}
		cr.insert(Data.CONTENT_URI, values);
	}

	/**
	 * Launches on Wi-Fi with the account saved, and waits for the main screen's first reading of
	 * the address book.
	 */
	private void start() {
		main = AppTestSupport.launch();
		AppTestSupport.wifi();
		VideoIPMobileController.getInstance().setAccount(AppTestSupport.account());
		ContactsListAdapter adapter = VideoIPMobileController.getInstance().getContactsAdapter(main);
		AppTestSupport.waitFor(() -> adapter.getSections().length > 0);
	}

	private IncomingCallActivity ring(String caller) throws Exception {
		// The INVITE goes to the engine first and the service callback second; the screen is
		// started only once some activity has been asked for.
		long session = AppTestSupport.invite(caller);
		AppTestSupport.service().onInviteIncoming(session, "", caller, "", "sip:200@" + AppTestSupport.DOMAIN, "", "", true, true, "");
		AppTestSupport.waitFor(() -> shadowOf(AppTestSupport.app()).peekNextStartedActivity() != null);
		return (IncomingCallActivity) AppTestSupport.startNext(IncomingCallActivity.class);
	}

	private void decline() {
		// A BACK key-down on the ringing screen is how these tests decline, which leaves a history
		// record.
		IncomingCallActivity.instance().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppTestSupport.idle();
	}

	private String historyName() {
		ExpandableListView history = (ExpandableListView) main.findViewById(R.id.historyList);
		AppTestSupport.waitFor(() -> history.getChildCount() > 1);
		// Child 0 is the group header and child 1 the first call row, whose contact name is read.
		return ((TextView) history.getChildAt(1).findViewById(R.id.history_contact)).getText().toString();
	}

	private void tapContact(int position) {
		ListView list = (ListView) main.findViewById(R.id.contacts_list);
		// Position and id are passed as the same value.
		list.performItemClick(list.getChildAt(position), position, position);
		AppTestSupport.idle();
	}

	/**
	 * Waits until the contacts list shows exactly these names, in this order.
	 */
	private void assertShown(String... names) {
		List<String> expected = Arrays.asList(names);
		try {
			AppTestSupport.waitFor(() -> shownNames().equals(expected));
		} catch (AssertionError e) {
			assertEquals(expected, shownNames());
		}
	}

	private List<String> shownNames() {
		ListView list = (ListView) main.findViewById(R.id.contacts_list);
		List<String> names = new ArrayList<>();
		// The null check returns an empty list while the contacts list is not in the layout, so
		// polling continues instead of throwing.
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.contact_name)).getText().toString());
		}
		return names;
	}

	private void click(int id) {
		main.findViewById(id).performClick();
		AppTestSupport.idle();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * The text is set directly; no key events are sent.
	 */
	private void type(int id, String value) {
		((TextView) main.findViewById(id)).setText(value);
	}
}
