package com.welrozo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrozo.helper.Constants;
import com.welrozo.service.HealthService;

import com.zaxxer.hikari.HikariDataSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.DataSource;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/** The general API, the User-Agent check and the log filter, here in FEATUREIMS-SERVER mode. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GeneralApiTest extends FeatureImsTestBase {

	static {
		Constants.USERAGENTLIST = "GoodPhone";
	}

	@Autowired
	DataSource switchDataSource;

	@Autowired
	HealthService healthService;

	String message(SipPeer phone, String from, String callId) {
		return sip("MESSAGE sip:2003@127.0.0.1:" + SIP_PORT + " SIP/2.0", via(phone), "From: <sip:" + from + "@127.0.0.1>;tag=m" + from,
				"To: <sip:2009@127.0.0.1>", "Call-ID: " + callId, "CSeq: 1 MESSAGE");
	}

	@Test
	void apiListAndConfigurationDescribeThisMode() {
		String apis = get("/imsv2");
		assertTrue(apis.contains("\"mode\":\"FEATUREIMS-SERVER\"") && apis.contains("/app/v2/channel"), apis);
		String configuration = get("/imsv2/configuration");
		assertTrue(configuration.contains("\"IMS-MODE\":\"FEATUREIMS-SERVER\"") && configuration.contains("\"LISTEN-UDP-PORT\":" + SIP_PORT)
				&& configuration.contains("derivedConfigurations"), configuration);
	}

	@Test
	void logLevelChangesTheRootLevel() {
		assertEquals("Successfully Set log level of Root level to DEBUG\n", api(HttpMethod.POST, "/imsv2/loglevel?level=debug"));
		assertEquals(Level.DEBUG, LogManager.getRootLogger().getLevel());
		api(HttpMethod.POST, "/imsv2/loglevel?level=INFO");
		assertEquals(Level.INFO, LogManager.getRootLogger().getLevel());
	}

	@Test
	void logFilterLogsOnlyTheFilteredUsersRequests() throws Exception {
		List<String> logged = new CopyOnWriteArrayList<>();
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		AbstractAppender capture = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
			@Override
			public void append(LogEvent event) {
				logged.add(event.getMessage().getFormattedMessage());
			}
		};
		capture.start();
		context.getConfiguration().getRootLogger().addAppender(capture, null, null);
		context.updateLoggers();
		try (SipPeer phone = new SipPeer("127.0.0.2", 15101)) {
			assertTrue(get("/imsv2/setLogFilter/2001").startsWith("Log Filter set successfully for user 2001"));
			assertTrue(get("/imsv2/viewLogFilter").endsWith("[2001]"));
			phone.send(message(phone, "2002", "gen-log-2002"));
			phone.send(message(phone, "2001", "gen-log-2001"));
			for (int i = 0; i < 50 && logged.stream().noneMatch(line -> line.contains("gen-log-2001")); i++) {
				Thread.sleep(100);
			}
			assertTrue(logged.stream().anyMatch(line -> line.contains("Received MESSAGE request") && line.contains("gen-log-2001")));
			assertFalse(logged.stream().anyMatch(line -> line.contains("gen-log-2002")));
			assertTrue(get("/imsv2/removeLogFilter/2001").endsWith("[]"));
			get("/imsv2/setLogFilter/2002");
			assertTrue(get("/imsv2/removeLogFilter").endsWith("[]"));
		} finally {
			context.getConfiguration().getRootLogger().removeAppender("capture");
			context.updateLoggers();
		}
	}

	@Test
	void userAgentsOutsideTheListGet503AndCanBeBlocked() throws Exception {
		assertTrue(get("/imsv2/viewValidUserAgent").contains("goodphone"));
		try (SipPeer phone = new SipPeer("127.0.0.2", 15101); SipPeer registrar = new SipPeer("127.0.0.1", REGISTRAR_PORT)) {
			phone.send(sip("INVITE sip:2002@127.0.0.1:" + SIP_PORT + " SIP/2.0", via(phone), "From: <sip:2001@127.0.0.1>;tag=ua",
					"To: <sip:2002@127.0.0.1>", "Call-ID: gen-ua-1", "CSeq: 1 INVITE", "Contact: <sip:2001@127.0.0.2:15101>",
					"User-Agent: BadPhone/2.0"));
			assertNotNull(phone.response(503, 5), "no 503 for an unlisted User-Agent");
			assertNotNull(invite(phone, registrar, "2001", "2002", "gen-ua-2"), "a listed User-Agent was refused");
		}
		assertTrue(get("/imsv2/blockUserAgent/badphone").startsWith("Successfully blocked UserAgent badphone"));
		assertTrue(get("/imsv2/viewBlockedUserAgent").contains("[badphone]"));
		assertTrue(get("/imsv2/removeBlockUserAgent/badphone").endsWith("[]"));
		get("/imsv2/blockUserAgent/other");
		assertTrue(get("/imsv2/removeBlockUserAgent").endsWith("[]"));
	}

	@Test
	void dialogsAndExtensionsAreShown() throws Exception {
		try (SipPeer phone = new SipPeer("127.0.0.2", 15101); SipPeer registrar = new SipPeer("127.0.0.1", REGISTRAR_PORT)) {
			call(phone, registrar, "2001", "2002", "gen-dialog-1");
			assertTrue(get("/imsv2/showDialogs").contains("gen-dialog-1"), get("/imsv2/showDialogs"));
		}
		assertTrue(get("/imsv2/showExtension/2001").contains("Alice"));
		assertEquals("Extension: 9999 not found in Map", get("/imsv2/showExtension/9999"));
		assertTrue(MediaType.TEXT_PLAIN.isCompatibleWith(typeForBrowser("/imsv2/showExtension/{extension}", "<b>9999")));
	}

	@Test
	void reloadThatFailsKeepsTheLoadedRowsAndSaysSo() {
		jdbc.update("DELETE FROM extensions WHERE extension = ?", "2002");
		jdbc.execute("DROP TABLE IF EXISTS m_control_rluserver_off");
		jdbc.execute("RENAME TABLE m_control_rluserver TO m_control_rluserver_off");
		try {
			assertTrue(api(HttpMethod.POST, "/app/v2/reloadDatabase").contains("Unsuccessfull"));
		} finally {
			jdbc.execute("RENAME TABLE m_control_rluserver_off TO m_control_rluserver");
		}
		assertTrue(get("/imsv2/showExtension/2002").contains("Bob"));
	}

	@Test
	void firstRequestsOnTheMasterAnnounceItToFreeswitch() throws Exception {
		try (SipPeer phone = new SipPeer("127.0.0.2", 15101)) {
			phone.send(message(phone, "2001", "gen-presence-1"));
			String command = "bgapi presence in hostname@127.0.0.1 unknown hostname " + Constants.HOSTNAME;
			for (int i = 0; i < 50 && !fsCommands().contains(command); i++) {
				Thread.sleep(100);
			}
			assertTrue(fsCommands().contains(command), fsCommands());
		}
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void healthReportsTheDatabaseAndRedisAndTheDatabaseGoingDown() {
		String health = get("/imsv2/health");
		assertTrue(health.contains("\"jdbcTestQuery\":\"ok\"") && health.contains("\"ping\":\"PONG\"") && health.contains("\"threads\""), health);
		// Without the database no REST user can be loaded (401), so the snapshot is taken directly.
		((HikariDataSource) switchDataSource).close();
		assertTrue(healthService.fullHealthSnapshot().get("db").toString().contains("dbError"));
	}
}
