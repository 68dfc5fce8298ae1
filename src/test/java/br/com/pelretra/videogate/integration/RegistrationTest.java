/*
 * Checks the service's registration state machine directly, without the launcher. setUp builds and
 * creates the service under Robolectric and gives the controller the test account. Each test then
 * calls registerToServer, plays the server's answers through the success and failure callbacks,
 * and checks the account's state and the engine log.
 */
package br.com.pelretra.videogate.integration;

import static br.com.pelretra.videogate.AppTestSupport.engineLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.pelretra.videogate.AppTestSupport;
import br.com.pelretra.videogate.controller.VideoIPMobileController;
import br.com.pelretra.videogate.model.Account;
import br.com.pelretra.videogate.service.RegistrationState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Registration through VideoIPMobileService as the app joins it; the SIP server's answers are the
 * engine's callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
	private VideoIPMobileService service;
	private Account account;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.reset();
		// Only create() is run; no start command is sent.
		service = Robolectric.buildService(VideoIPMobileService.class).create().get();
		account = AppTestSupport.account();
		VideoIPMobileController.getInstance().setAccount(account);
	}

	@Test
	public void registrationGoesThroughProgressToTheServersAnswer() {
		service.registerToServer(account);
		assertEquals(RegistrationState.RegistrationProgress, account.getState());
		// The expected line follows from account(): user 200, DOMAIN and port 5060.
		assertTrue(engineLog().contains("register 200@127.0.0.1:5060 expires 90"));

		service.onRegisterSuccess("OK", 200, "");
		assertEquals(RegistrationState.RegistrationOk, account.getState());

		// A failure after a success marks the account failed, so the state follows the latest
		// answer.
		service.onRegisterFailure("Forbidden", 403, "");
		assertEquals(RegistrationState.RegistrationFailed, account.getState());
	}

	@Test
	public void accountWithoutAnyDomainFails() {
		account.setDomain("");
		service.registerToServer(account);
		assertEquals(RegistrationState.RegistrationFailed, account.getState());
		// An empty domain fails before anything is sent to the engine.
		assertTrue(engineLog().isEmpty());
	}

	@Test
	public void failureOnTheDomainFallsBackToTheSecondDomain() {
		account.setSecondDomain("localhost");
		service.registerToServer(account);
		// The first failure moves registration to the second domain and starts again, so the state
		// goes back to in progress.
		service.onRegisterFailure("Timeout", 408, "");
		assertEquals("register 200@localhost:5060 expires 90", engineLog().get(engineLog().size() - 1));
		assertEquals(RegistrationState.RegistrationProgress, account.getState());
	}

	@Test
	public void afterBothDomainsFailTheTimerRegistersThePrimary() {
		account.setSecondDomain("localhost");
		// With an interval of 1, the retry timer fires well within waitFor's ten seconds.
		account.setRegisterTimeInterval(1);
		service.registerToServer(account);
		service.onRegisterFailure("Timeout", 408, "");
		// The second failure is on localhost. With both domains tried, nothing registers at once,
		// and the timer takes over.
		service.onRegisterFailure("Timeout", 408, "");
		int registrations = engineLog().size();
		// Only lines logged after the count are searched, so the earlier registrations cannot
		// satisfy the wait.
		AppTestSupport.waitFor(() -> engineLog().stream().skip(registrations).anyMatch(line -> line.startsWith("register ")));
		assertEquals("register 200@127.0.0.1:5060 expires 90",
				engineLog().stream().skip(registrations).filter(line -> line.startsWith("register ")).findFirst().get());
	}
}
