/*
 * Reads and writes the device address book through ContentResolver and keeps two in-memory
 * snapshots of it: contacts that have a phone number or a SIP address, and the subset that has a
 * SIP address. insertNewContact, updateExistingContact and deleteExistingContact each send one
 * applyBatch to the contacts provider and then call prepareContacts, which rebuilds both cursors
 * and both lists. prepareContactsInBackground runs the same rebuild on a new thread and then hands
 * the chosen list and an alphabet index to the list adapter on the UI thread. The lookups
 * findContactBySipAddress, findContactByPhoneNumber, getAllContacts and getSipContacts read only
 * those snapshots, so they see nothing until a rebuild has run.
 */
package br.com.pelretra.videogate.controller;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.AlphabetIndexer;

import br.com.pelretra.videogate.model.Contact;
import br.com.pelretra.videogate.view.contact.ContactsListAdapter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactController {

    /***
     * Endereços SIP de contatos sempre possuem esse prefixo
     */
    private final String SIP_PREFIX = "sip:";

    /***
     * Endereços de contatos criados no celular também possuirão esse label.
     */
    private final String ADDRESS_BOOK_LABEL = "PELRETRA";

    /**
     * Cursors behind the two snapshots. They stay open after a rebuild because the AlphabetIndexer
     * built in prepareContactsInBackground reads them, and each rebuild closes the previous pair
     * before querying again.
     */
    private Cursor contactCursor;
    private Cursor sipContactCursor;

    /**
     * Contacts with a phone number or SIP address, ordered by display name; a contact that also
     * has a SIP address is the same object here and in sipContactList. Both lists are null until
     * the first rebuild.
     */
    private List<Contact> contactsList;
    private List<Contact> sipContactList;

    /**
     * Created lazily by getAdapter and reused by every background refresh.
     */
    private ContactsListAdapter adapter;

    /**
     * Builds one batch of operations for a new contact and applies it; the new contact gets its id
     * from the provider, not from the Contact passed in.
     */
    public void insertNewContact(Contact contact, ContentResolver cr) {
        ArrayList<ContentProviderOperation> contacts = new ArrayList<>();

        // Operation 0 creates a raw contact with no account and aggregation disabled, so the
        // provider does not merge it into an existing contact. Each later row takes its
        // RAW_CONTACT_ID from this operation's result through the back reference to index 0, which
        // only works because this insert is added first.
        ContentProviderOperation operation = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build();
        contacts.add(operation);

        // Name row; first and last name go in unchanged.
        contacts.add(
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contact.getFirstName())
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contact.getLastName())
                        .build());

        Bitmap bitmap = contact.getPhoto();
        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The photo is stored as JPEG at quality 80 in the DATA15 blob column; no photo row is
            // written when getPhoto returns null.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            byte[] photo = stream.toByteArray();
            contacts.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.Data.DATA15, photo)
                    .build());
        }

        // One row per phone number, typed TYPE_CUSTOM with no custom label; an empty list writes
        // no phone rows.
        for (int i = 0; i < contact.getPhoneNumbers().size(); i++) {
            contacts.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.getPhoneNumbers().get(i))
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
                    .build());
        }

        // One row per SIP address, typed TYPE_CUSTOM and labelled with ADDRESS_BOOK_LABEL.
        for (int i = 0; i < contact.getSipAddresses().size(); i++) {
            contacts.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.SipAddress.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.SipAddress.DATA1, contact.getSipAddresses().get(i))
                    .withValue(ContactsContract.CommonDataKinds.SipAddress.TYPE, ContactsContract.CommonDataKinds.SipAddress.TYPE_CUSTOM)
                    .withValue(ContactsContract.CommonDataKinds.SipAddress.LABEL, ADDRESS_BOOK_LABEL)
                    .build());
        }

        // All rows are applied as one batch. The snapshots are rebuilt only when applyBatch
        // returns, so after an exception the lists still show the old address book.
        try {
            cr.applyBatch(ContactsContract.AUTHORITY, contacts);

            prepareContacts(cr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Before the first rebuild this returns a fresh empty list, so anything added to it is not
     * kept.
     */
    public List<Contact> getAllContacts() {
        return (contactsList == null) ? new ArrayList<Contact>() : contactsList;
    }

    /**
     * Returns null before the first rebuild, unlike getAllContacts.
     */
    public List<Contact> getSipContacts() {
        return sipContactList;
    }

    /**
     * Rewrites an existing contact in one batch: the name rows are updated in place, while photo,
     * SIP and phone rows are deleted and inserted again from newContact. Nothing happens when the
     * display name is null.
     */
    @SuppressWarnings("WrongConstant")
    public void updateExistingContact(Contact newContact, ContentResolver cr) {
        if (newContact.getDisplayName() != null) {
            String firstName = newContact.getFirstName().trim();
            String lastName = newContact.getLastName().trim();
            List<String> phones = newContact.getPhoneNumbers();
            List<String> sips = newContact.getSipAddresses();
            newContact.removePrefixesFromSipAddresses();

            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            // The aggregate contact id selects the name rows to update; inserts further down need
            // the raw contact id instead.
            String contactId = String.valueOf(newContact.getId());

            // Atualizando apenas nomes
            operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(ContactsContract.Data.CONTACT_ID + "=?" + " AND " + ContactsContract.Data.MIMETYPE
                            + "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'", new String[]{contactId})
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastName)
                    .build());

            // New photo, SIP and phone rows are all attached to the first raw contact found for
            // this contact; it is null when the contact has no raw contact.
            String rawContactId = findRawContactID(newContact.getId(), cr);

            // Foto
            if (newContact.getPhoto() != null) {
                Bitmap bitmap = newContact.getPhoto();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Here the photo is compressed at quality 100, while insertNewContact uses 80.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] photo = stream.toByteArray();
                // The delete is queued before the insert because batch operations run in list
                // order; the other way round would remove the new photo too.
                operations.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                        .withSelection(ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                                new String[]{newContact.getId(), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE})
                        .build());

                ContentProviderOperation.Builder newOp = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.RawContacts.Data.DATA15, photo);
                // Lets the provider yield its transaction to other database work after this
                // operation when the database is contended.
                newOp.withYieldAllowed(true);
                operations.add(newOp.build());
            }

            // endereços sip
            operations.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                    .withSelection(ContactsContract.Data.CONTACT_ID + "=?" + " AND " + ContactsContract.Data.MIMETYPE + "=?",
                            new String[]{newContact.getId(), ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE})
                    .build());
            // Old SIP rows were deleted by CONTACT_ID, covering every raw contact of the contact,
            // while inserts go to one raw contact. Example: two raw contacts each holding one
            // address, sips with one entry, gives both old rows removed and one row added under
            // the first raw contact.
            for (int i = 0; i < sips.size(); i++) {
                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.SipAddress.DATA1, sips.get(i))
                        .withValue(ContactsContract.CommonDataKinds.SipAddress.TYPE, ContactsContract.CommonDataKinds.SipAddress.TYPE_CUSTOM)
                        .withValue(ContactsContract.CommonDataKinds.SipAddress.LABEL, ADDRESS_BOOK_LABEL)
                        .build());
            }

            // números de telefone
            operations.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                    .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=?" + " AND " + ContactsContract.Data.MIMETYPE + "=?",
                            new String[]{rawContactId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE})
                    .build());
            // The phone delete above selects by RAW_CONTACT_ID, so only numbers stored on that
            // first raw contact are replaced; numbers on other raw contacts of the same contact
            // stay.
            for (int i = 0; i < phones.size(); i++) {
                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phones.get(i))
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
                        .build());
            }

            // As on insert, the snapshots are rebuilt only after a successful batch.
            try {
                cr.applyBatch(ContactsContract.AUTHORITY, operations);

                prepareContacts(cr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes every data row carrying this CONTACT_ID. With its phone and SIP rows gone the
     * contact no longer matches the snapshot queries, so the rebuild drops it from both lists.
     */
    public void deleteExistingContact(Contact contact, ContentResolver cr) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        String contactId = String.valueOf(contact.getId());

        operations.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.Data.CONTACT_ID + "=?", new String[]{contactId})
                .build());

        try {
            cr.applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Outside the try, so the snapshots are rebuilt even when the batch fails.
        prepareContacts(cr);
    }

    /**
     * Returns the _ID of the first raw contact row for the contact; no sort order is given, so
     * with several raw contacts the choice is the provider's. Null when none is found or the query
     * returns no cursor.
     */
    public String findRawContactID(String contactId, ContentResolver cr) {
        String[] projection = new String[]{ContactsContract.RawContacts._ID};
        String selection = ContactsContract.RawContacts.CONTACT_ID + "=?";
        String[] selectionArgs = new String[]{contactId};
        String rawContactId = null;

        Cursor rawContactIdCursor = cr.query(ContactsContract.RawContacts.CONTENT_URI, projection, selection, selectionArgs, null);

        if (rawContactIdCursor != null) {
            if (rawContactIdCursor.moveToFirst()) {
                rawContactId = rawContactIdCursor.getString(rawContactIdCursor.getColumnIndex(ContactsContract.RawContacts._ID));
            }

            rawContactIdCursor.close();
        }

        return rawContactId;
    }

    public Contact findContactBySipAddress(String sipAddress) {

        Contact contact = null;
        List<String> address;
        String fullSipAddress;

        // Before the first rebuild the caller gets an empty Contact, not null.
        if (sipContactList == null) {
            return new Contact();
        } else {
            for (Contact sipContact : sipContactList) {
                contact = sipContact;
                fullSipAddress = VideoIPMobileController.getInstance().getOnlySIPNumber(contact.getSipAddresses().toString());
                address = contact.getSipAddresses();
                // sipAddress is compared after adding the prefix: it matches an exact list entry
                // such as "sip:1234" for sipAddress "1234", or any text inside what
                // getOnlySIPNumber returns for the list's string form.
                if (address.contains(SIP_PREFIX + sipAddress) || fullSipAddress.contains(SIP_PREFIX + sipAddress)) {
                    break;
                }

                // Reset after each miss so that a loop ending without a match returns null,
                // including for an empty list.
                contact = null;
            }
        }

        return contact;
    }

    /**
     * After a rebuild the stored numbers hold digits only, so an exact match needs a digits-only
     * argument: "551198765432" finds a contact saved as "+55 (11) 9876-5432". The break leaves
     * only the inner loop, so with several contacts sharing a number the last one in list order is
     * returned.
     */
    public Contact findContactByPhoneNumber(String phoneNumber) {
        Contact contact = null;
        // Iterates a copy of the list, so a rebuild that replaces the field does not change the
        // loop.
        List<Contact> contacts = new ArrayList<>(contactsList);

        for (Contact candidate : contacts) {
            for (String number : candidate.getPhoneNumbers()) {
                if (number.equals(phoneNumber)) {
                    contact = candidate;
                    break;
                }
            }
        }

        return contact;
    }

    /**
     * Reads the given name from the first structured-name row of the contact, or null when there
     * is none.
     */
    public String findContactFirstName(String contactId, ContentResolver cr) {
        String[] projection = new String[]{ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME};
        String selection = ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?";
        String[] selectionArgs = new String[]{contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
        String firstName = null;

        Cursor firstNameCursor = cr.query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null);

        if (firstNameCursor != null) {
            if (firstNameCursor.moveToFirst()) {
                firstName = firstNameCursor.getString(firstNameCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
            }
            firstNameCursor.close();
        }
        return firstName;
    }

    /**
     * Same lookup as findContactFirstName, reading the family name instead.
     */
    public String findContactLastName(String contactId, ContentResolver cr) {
        String[] projection = new String[]{ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME};
        String selection = ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?";
        String[] selectionArgs = new String[]{contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
        String lastName = null;

        Cursor lastNameCursor = cr.query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null);

        if (lastNameCursor != null) {
            if (lastNameCursor.moveToFirst()) {
                lastName = lastNameCursor.getString(lastNameCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
            }
            lastNameCursor.close();
        }
        return lastName;
    }

    /**
     * AND binds tighter than OR, so this keeps phone rows with a number or SIP rows with an
     * address; getGeneralContactCursor wraps it in parentheses before adding its own condition.
     */
    public static Cursor getContactsCursor(ContentResolver cr) {
        String data = ContactsContract.CommonDataKinds.Phone.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'"
                + " AND " + ContactsContract.CommonDataKinds.Phone.NUMBER + " IS NOT NULL"
                + " OR (" + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE + "'"
                + " AND " + ContactsContract.CommonDataKinds.SipAddress.DATA1 + " IS NOT NULL)";
        return getGeneralContactCursor(cr, data, true);
    }

    /**
     * Only SIP rows with an address, one row per contact after the distinct filter.
     */
    public static Cursor getSIPContactsCursor(ContentResolver cr) {
        String data = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE + "'"
                + " AND " + ContactsContract.CommonDataKinds.SipAddress.DATA1 + " IS NOT NULL";
        return getGeneralContactCursor(cr, data, true);
    }

    /**
     * Builds a Contact with id, display name and photo from row contactIndex of the cursor;
     * returns null when the row does not exist or anything throws.
     */
    public Contact getContact(ContentResolver cr, Cursor cursor, int contactIndex) {
        try {
            Contact contact = null;
            // move is relative, so moving first and then by contactIndex lands on that row: index
            // 0 stays on row 0, index 3 ends on row 3, and an index past the end makes move return
            // false.
            cursor.moveToFirst();

            if (cursor.move(contactIndex)) {
                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                String name = getContactDisplayName(cursor);

                InputStream photo = openDisplayPhoto(id, cr);

                // Without a photo stream, or when decoding runs out of memory, the contact is
                // created without a bitmap.
                if (photo == null)
                    contact = new Contact(id, name);
                else
                    try {
                        Bitmap pictureBitmap = BitmapFactory.decodeStream(photo);
                        contact = new Contact(id, name, pictureBitmap);
                    } catch (OutOfMemoryError ome) {
                        ome.printStackTrace();
                        contact = new Contact(id, name);
                    }
            }
            return contact;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /***
     * Pega cursor de contatos dependendo da cláusula where fornecida.
     * @param cr resolver de conteúdo
     * @param where condições para cláusula where
     * @param distinct remove entradas repetidas do mesmo contato
     * @return cursor de resultado
     */
    private static Cursor getGeneralContactCursor(ContentResolver cr, String where, boolean distinct) {
        String CONTACT_ID = ContactsContract.Data.CONTACT_ID;

        String[] PROJECTION = new String[]{
                CONTACT_ID,
                ContactsContract.Data.DISPLAY_NAME,
        };

        // The caller's clause is wrapped in parentheses so its OR cannot bypass the display-name
        // check.
        String SELECTION =
                ContactsContract.Data.DISPLAY_NAME + " IS NOT NULL " +
                        "AND (" + where + ")";

        // Case-insensitive name order is what the AlphabetIndexer built from these cursors
        // expects.
        String SORT_ORDER = ContactsContract.Data.DISPLAY_NAME + " COLLATE NOCASE ASC";

        Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, PROJECTION, SELECTION, null, SORT_ORDER);

        // The provider returns one row per data row, so a contact with two numbers would appear
        // twice; rows are copied into an in-memory MatrixCursor keeping the first row of each
        // CONTACT_ID.
        if (distinct && cursor != null) {
            // Results may differ than expected
            // We need to filter out duplicate entries
            MatrixCursor result = new MatrixCursor(cursor.getColumnNames());
            Set<String> seenIds = new HashSet<>();

            // Because rows come sorted by name, the kept rows stay in name order; values are
            // placed by column index so each row lines up with the copied column names.
            while (cursor.moveToNext()) {
                String id = cursor.getString(getCursorIdColumnIndex(cursor));
                if (!seenIds.contains(id)) {
                    seenIds.add(id);
                    Object[] data = new Object[cursor.getColumnCount()];
                    int idIdx = cursor.getColumnIndex(CONTACT_ID);
                    int nameIdx = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
                    data[idIdx] = cursor.getString(idIdx);
                    data[nameIdx] = cursor.getString(nameIdx);
                    result.addRow(data);
                }
            }
            // The provider cursor is closed once copied; the caller gets the in-memory one.
            cursor.close();
            cursor = result;
        }

        return cursor;
    }

    private static String getContactDisplayName(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
    }

    /**
     * Long.parseLong throws NumberFormatException for a non-numeric id; the returned stream is
     * null when the contact has no photo.
     */
    public InputStream openDisplayPhoto(String contactId, ContentResolver cr) {
        long id = Long.parseLong(contactId);
        return ContactsContract.Contacts.openContactPhotoInputStream(cr,
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
    }

    /**
     * Returns -1 when the cursor has no display-name column, as Cursor.getColumnIndex does.
     */
    public static int getCursorDisplayNameColumnIndex(Cursor c) {
        return c.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
    }

    public static int getCursorIdColumnIndex(Cursor c) {
        return c.getColumnIndex(ContactsContract.Data.CONTACT_ID);
    }

    /**
     * Rebuilds both cursors and lists from the provider; synchronized so it cannot run while the
     * background rebuild holds the lock.
     */
    private synchronized void prepareContacts(ContentResolver cr) {
        if (contactCursor != null) {
            contactCursor.close();
        }

        if (sipContactCursor != null) {
            sipContactCursor.close();
        }

        contactCursor = getContactsCursor(cr);
        sipContactCursor = getSIPContactsCursor(cr);
        contactsList = new ArrayList<>();
        sipContactList = new ArrayList<>();
        List<String> phoneNumbers = new ArrayList<>();

        // The SIP list is built first so the loop below can reuse those Contact objects.
        for (int i = 0; i < sipContactCursor.getCount(); i++) {
            Contact contact = getContact(cr, sipContactCursor, i);
            if (contact != null) {
                contact.refresh(cr);

                sipContactList.add(contact);
            }
        }
        for (int i = 0; i < contactCursor.getCount(); i++) {

            Contact contact = getContact(cr, contactCursor, i);
            if (contact != null) {

                Contact matchingSipContact = null;
                // Linear search by id for a SIP contact that is the same person.
                for (Contact sipContact : sipContactList) {
                    if (sipContact != null) {
                        if (sipContact.getId().equals(contact.getId())) {
                            matchingSipContact = sipContact;
                            break;
                        }
                    }
                }

                // verificando se é sip
                if (matchingSipContact != null) {
                    // Reusing the SIP object makes both lists share it, so the digit cleanup below
                    // also changes the entry in sipContactList.
                    contact = matchingSipContact;
                }

                contact.refresh(cr);

                // removendo frescura dos números de telefone
                for (String originalPhoneNumber : contact.getPhoneNumbers()) {
                    // Keeps only digit characters: "+55 (11) 9876-5432" becomes "551198765432",
                    // and a number with no digits becomes "".
                    String result = "";
                    for (int k = 0; k < originalPhoneNumber.length(); k++) {

                        Character c = originalPhoneNumber.charAt(k);
                        if (Character.isDigit(c)) {
                            result = result.concat(c.toString());
                        }
                    }
                    phoneNumbers.add(result.trim());
                }
                // phoneNumbers is reused for every contact, so the contact gets a copy before the
                // list is cleared.
                contact.setPhoneNumbers(new ArrayList<>(phoneNumbers));
                phoneNumbers.clear();
                contactsList.add(contact);
            }
        }
    }

    /**
     * Inside run the refresh takes the controller's lock, which this method and prepareContacts
     * hold too, so refreshes and edits never overlap.
     */
    public synchronized void prepareContactsInBackground(final Activity activity, final ContentResolver cr) {
        // The method's own lock is held only while the thread starts; the rebuild runs later
        // inside the block on the controller.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                synchronized (ContactController.this) {
                    if (contactCursor != null) {
                        contactCursor.close();
                    }
                    if (sipContactCursor != null) {
                        sipContactCursor.close();
                    }

                    contactCursor = ContactController.getContactsCursor(cr);
                    sipContactCursor = ContactController.getSIPContactsCursor(cr);
                    contactsList = new ArrayList<>();
                    sipContactList = new ArrayList<>();
                    List<String> phoneNumbers = new ArrayList<>();

                    for (int i = 0; i < sipContactCursor.getCount(); i++) {
                        Contact contact = getContact(cr, sipContactCursor, i);
                        if (contact != null) {
                            contact.refresh(cr);
                            // Unlike prepareContacts, a contact is added only if contains does not
                            // already find it in the list.
                            if (!ContactController.this.sipContactList.contains(contact)) {
                                ContactController.this.sipContactList.add(contact);
                            }
                        }
                    }
                    for (int i = 0; i < contactCursor.getCount(); i++) {

                        Contact contact = getContact(cr, contactCursor, i);
                        if (contact != null) {

                            Contact matchingSipContact = null;
                            for (Contact sipContact : sipContactList) {
                                if (sipContact != null) {
                                    if (sipContact.getId().equals(contact.getId())) {
                                        matchingSipContact = sipContact;
                                        break;
                                    }
                                }
                            }

                            // verificando se é sip
                            if (matchingSipContact != null) {
                                contact = matchingSipContact;
                            }

                            contact.refresh(cr);
                            // removendo frescura dos números de telefone
                            for (String originalPhoneNumber : contact.getPhoneNumbers()) {
                                String result = "";
                                for (int k = 0; k < originalPhoneNumber.length(); k++) {

                                    Character c = originalPhoneNumber.charAt(k);
                                    if (Character.isDigit(c)) {
                                        result = result.concat(c.toString());
                                    }
                                }
                                phoneNumbers.add(result.trim());
                            }
                            contact.setPhoneNumbers(new ArrayList<>(phoneNumbers));
                            phoneNumbers.clear();
                            if (!ContactController.this.contactsList.contains(contact)) {
                                ContactController.this.contactsList.add(contact);
                            }
                        }
                    }

                    // Adapter work is posted to the UI thread; the runnable reads the fields as
                    // they are when it runs.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // Called for its side effect of creating the adapter if it does not
                            // exist yet.
                            getAdapter(activity);
                            Cursor cursor;
                            if (adapter.isVideoIPMobileContacts()) {
                                cursor = sipContactCursor;
                            } else {
                                cursor = contactCursor;
                            }

                            // The indexer uses the cursor that matches the adapter's mode and its
                            // display-name column; the alphabet starts with a space before A.
                            adapter.setIndexer(new AlphabetIndexer(cursor, ContactController.getCursorDisplayNameColumnIndex(cursor), " ABCDEFGHIJKLMNOPQRSTUVWXYZ"));
                            // The adapter gets its own copy, so later rebuilds do not change the
                            // list it shows.
                            adapter.setData(new ArrayList<>(adapter.isVideoIPMobileContacts() ? sipContactList : contactsList));
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * Returns the numbers exactly as stored, with no digit cleanup, one per phone row of the
     * contact.
     */
    public List<String> extractContactNumbers(String contactId, ContentResolver cr) {
        List<String> phones = new ArrayList<>();
        Cursor numbers = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)}, null);

        if (numbers != null) {
            while (numbers.moveToNext()) {
                phones.add(numbers.getString(numbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
            }

            numbers.close();
        }

        return phones;
    }

    public List<String> extractContactAddresses(String contactId, ContentResolver cr) {
        List<String> sips = new ArrayList<>();
        Uri uri = ContactsContract.Data.CONTENT_URI;
        String[] projection = new String[]{ContactsContract.CommonDataKinds.SipAddress.DATA1};
        String selection = ContactsContract.CommonDataKinds.SipAddress.CONTACT_ID + " = ? AND "
                + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE + "'";
        String[] selectionArgs = new String[]{contactId};

        Cursor contacts = cr.query(uri, projection,
                selection, selectionArgs, null);

        if (contacts != null) {
            int nameColumnIndex = contacts.getColumnIndex(ContactsContract.CommonDataKinds.SipAddress.DATA1);

            while (contacts.moveToNext()) {
                // Each stored address gets the prefix added, so "1234@host" comes back as
                // "sip:1234@host".
                sips.add(SIP_PREFIX + contacts.getString(nameColumnIndex));
            }
            contacts.close();
        }

        return sips;
    }

    /**
     * Returns the display name from the first matching row, or null when there is none; distinct
     * is off because only one row is read, and the id is escaped since it is placed in the SQL
     * text.
     */
    public String refreshContactName(ContentResolver cr, String contactId) {
        String name = null;
        Cursor contacts = getGeneralContactCursor(cr, ContactsContract.Data.CONTACT_ID + " = "
                + DatabaseUtils.sqlEscapeString(String.valueOf(contactId)), false);

        if (contacts != null) {
            if (contacts.moveToFirst()) {
                name = getContactDisplayName(contacts);
                contacts.close();
            } else {
                contacts.close();
            }
        }

        return name;
    }

    public String removeSipPrefix(String address) {
        // Drops the first four characters whenever "sip:" appears anywhere: "sip:1234@host"
        // becomes "1234@host"; an address without it comes back unchanged.
        return (address.contains(SIP_PREFIX)) ? address.substring(SIP_PREFIX.length()) : address;
    }

    /**
     * Creates the adapter once with an empty list; later calls return it and ignore the activity
     * passed in.
     */
    public ContactsListAdapter getAdapter(Activity activity) {
        if (adapter == null) {
            adapter = new ContactsListAdapter(activity, new ArrayList<Contact>());
        }

        return adapter;
    }
}
