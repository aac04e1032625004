package com.welrozo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.welrozo.helper.Constants;
import com.welrozo.interfaces.sip.header.CallIdHeader;
import com.welrozo.interfaces.sip.header.ContactHeader;
import com.welrozo.interfaces.sip.header.FromHeader;
import com.welrozo.interfaces.sip.header.RecordRouteHeader;
import com.welrozo.interfaces.sip.header.ToHeader;
import com.welrozo.interfaces.sip.message.Request;
import com.welrozo.interfaces.sip.message.Response;

import com.welrozo.service.LoadDatabaseService;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ScriptUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

/**
 * Starts the whole program, as IMS.main does after reading /etc/default/coral: each test class
 * sets the Constants that the coral file would give in a static block through coral(mode), and
 * runs in its own JVM (surefire reuseForks=false), against the real MariaDB and Redis.
 */
@SpringBootTest(classes = IMS.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {
		"server.port=" + ImsTestBase.HTTP_PORT, "server.address=127.0.0.1",
		"spring.datasource.switch.url=jdbc:mariadb://127.0.0.1:3306/switch_test?createDatabaseIfNotExist=true&transactionIsolation=READ-COMMITTED" })
public abstract class ImsTestBase {

	public static final int HTTP_PORT = 19090;
	public static final int SIP_PORT = 15060;
	public static final int REGISTRAR_PORT = 15070;
	public static final int FORWARDING_PORT = 15080;

	@Autowired
	protected TestRestTemplate rest;

	@Autowired
	@Qualifier("switchJdbcTemplate")
	protected JdbcTemplate jdbc;

	@Autowired
	protected LoadDatabaseService loadDatabaseService;

	/** The REST API user of the tests, with an Opaque key valid from any address. */
	@BeforeEach
	void apiUser() {
		jdbc.update("DELETE FROM users WHERE username = ?", "tester");
		jdbc.update("INSERT INTO users (username, ip_address, key_value) VALUES (?, ?, ?)", "tester", "all-ip", "test-key");
	}

	/** A JWT for the subject, signed with the key that the program derives from the secret. */
	static String token(String subject, String secret) {
		String key = Base64.getEncoder().encodeToString((secret + "-JWT_SECRET_SUFFIX_PLACEHOLDER").getBytes());
		return Jwts.builder().setSubject(subject).setExpiration(new Date(System.currentTimeMillis() + 60000))
				.signWith(SignatureAlgorithm.HS256, key).compact();
	}

	/** A REST call as the tests' user; the body, or the status when it isn't 200. */
	protected String api(HttpMethod method, String path) {
		HttpHeaders headers = new HttpHeaders();
		headers.set("Authorization", "Opaque test-key");
		var response = rest.exchange(path, method, new HttpEntity<>(headers), String.class);
		return response.getStatusCodeValue() == 200 ? response.getBody() : "HTTP " + response.getStatusCodeValue();
	}

	protected String get(String path) {
		return api(HttpMethod.GET, path);
	}

	/** The Content-Type of the answer that a browser (Accept: text/html) gets for the path with the value put in. */
	protected MediaType typeForBrowser(String path, String value) {
		HttpHeaders headers = new HttpHeaders();
		headers.set("Authorization", "Opaque test-key");
		headers.setAccept(List.of(MediaType.TEXT_HTML));
		return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), String.class, value).getHeaders().getContentType();
	}

	/** The commands that reached the fs_cli stand-in (FS_CLI_LOG, set by the build), as one text. */
	protected static String fsCommands() throws IOException {
		Path log = Paths.get(System.getenv("FS_CLI_LOG"));
		return Files.exists(log) ? Files.readString(log) : "";
	}

	/** GETs the path until its answer passes the check, for up to 15 s; the last answer. */
	protected String until(String path, Predicate<String> check) throws InterruptedException {
		String body = get(path);
		for (int i = 0; i < 150 && !check.test(body); i++) {
			Thread.sleep(100);
			body = get(path);
		}
		return body;
	}

	/** Replaces the extensions and RLU servers with the given rows and reloads them as the program does. */
	protected void extensions(Object[][] extensionRows, Object[][] rluRows) {
		jdbc.update("DELETE FROM extensions");
		jdbc.update("DELETE FROM m_control_rluserver");
		for (Object[] row : extensionRows) {
			jdbc.update("INSERT INTO extensions (extension, extension_type, rlucode, sip_password, name) VALUES (?, ?, ?, ?, ?)", row);
		}
		for (Object[] row : rluRows) {
			jdbc.update("INSERT INTO m_control_rluserver (rlucode, virtualip, ctrlwithcurrentserver) VALUES (?, ?, ?)", row);
		}
		loadDatabaseService.reloadDataFromDatabase();
	}

	/**
	 * Rows that the program must find at start: the schema is created as the program creates it,
	 * and the table's rows replaced by these.
	 */
	protected static void rowsBeforeStart(String table, String columns, Object[][] rows) {
		try (Connection connection = DriverManager.getConnection(
				"jdbc:mariadb://127.0.0.1:3306/switch_test?createDatabaseIfNotExist=true", "root", "")) {
			ScriptUtils.executeSqlScript(connection, new ClassPathResource("schema.sql"));
			connection.createStatement().execute("DELETE FROM " + table);
			String values = String.join(", ", Collections.nCopies(columns.split(",").length, "?"));
			PreparedStatement insert = connection.prepareStatement("INSERT INTO " + table + " (" + columns + ") VALUES (" + values + ")");
			for (Object[] row : rows) {
				for (int i = 0; i < row.length; i++) {
					insert.setObject(i + 1, row[i]);
				}
				insert.executeUpdate();
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Collects the messages published on Redis channels from now on. */
	protected static BlockingQueue<String> subscribe(String... channels) throws InterruptedException {
		BlockingQueue<String> messages = new LinkedBlockingQueue<>();
		JedisPubSub listener = new JedisPubSub() {
			@Override
			public void onMessage(String channel, String message) {
				messages.add(message);
			}
		};
		Thread thread = new Thread(() -> {
			try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
				jedis.subscribe(listener, channels);
			}
		});
		thread.setDaemon(true);
		thread.start();
		while (!listener.isSubscribed()) {
			Thread.sleep(10);
		}
		return messages;
	}

	/** The coral file of one node on 127.0.0.1, in the given IMS-MODE, with the registrar a test peer. */
	protected static void coral(String mode) {
		coral(mode, "127.0.0.1");
	}

	/** The same, with the registrar, SIP server and conferencing server at serverIp. */
	protected static void coral(String mode, String serverIp) {
		Constants.IMS_MODE = mode;
		Constants.LISTEN_IP_ADDRESS = "127.0.0.1";
		Constants.LISTEN_UDP_PORT = SIP_PORT;
		Constants.SIPREGISTRAR_IP = serverIp;
		Constants.SIPREGISTRAR_PORT = REGISTRAR_PORT;
		Constants.SIPSERVER_IP = serverIp;
		Constants.SIPSERVER_PORT = REGISTRAR_PORT;
		Constants.CONFERENCING_SERVER_IP = serverIp;
		Constants.CONFERENCING_SERVER_PORT = REGISTRAR_PORT;
		Constants.SIPSERVER_DOMAINNAME = "127.0.0.1";
		Constants.SCALABILITY = "LOW";
		Constants.FORWARDING_IP_ADDRESS = "127.0.0.1";
		Constants.FORWARDING_PORT = FORWARDING_PORT;
		Constants.FORWARDING_IP_ADDRESS_WITH_PORT = "127.0.0.1:" + FORWARDING_PORT;
		try {
			Method derive = IMS.class.getDeclaredMethod("initializeSpecificConstantValue");
			derive.setAccessible(true);
			derive.invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// This node is the master, whether or not the hostname stand-in answers.
		Constants.MASTER_HOSTNAME = Constants.HOSTNAME;
		// Each class starts without the commands and the Redis data of an earlier one.
		new File(System.getenv("FS_CLI_LOG")).delete();
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			jedis.del("callbackMap", "callbackWithTimeMap", "registerMap", "subscriptions", "v2CallbackMap", "v2CallbackWithTimeMap");
		}
	}

	/**
	 * The liveness round of BACKGROUND_TASK_TIMER_IN_MINUTES 1 on two answered calls between phones
	 * and the registrar: every end answers its UPDATE but the silent phone; only its call is released.
	 */
	static void onlyTheCallWithASilentEndIsReleased(SipPeer answering, SipPeer silent, SipPeer registrar, String silentCallId)
			throws Exception {
		Request update = answering.request(Request.UPDATE, 75);
		assertNotNull(update, "a live dialog got no UPDATE");
		answering.reply(update, 200);
		for (int i = 0; i < 2; i++) {
			update = registrar.request(Request.UPDATE, 5);
			assertNotNull(update, "a live dialog got no UPDATE");
			registrar.reply(update, 200);
		}
		assertNotNull(silent.request(Request.UPDATE, 5), "a live dialog got no UPDATE");

		Request bye = registrar.request(Request.BYE, 40);
		assertNotNull(bye, "the call of a dialog that did not answer was not released");
		assertEquals(silentCallId, ((CallIdHeader) bye.getHeader(CallIdHeader.NAME)).getCallId());
		registrar.reply(bye, 200);
		assertNull(registrar.request(Request.BYE, 1), "a dialog that answered was released");
		assertNull(answering.request(Request.BYE, 1), "a dialog that answered was released");
	}

	static final AtomicInteger BRANCH = new AtomicInteger();

	static String sip(String... lines) {
		return String.join("\n", lines) + "\nMax-Forwards: 70\nContent-Length: 0\n\n";
	}

	static String via(SipPeer peer) {
		return "Via: SIP/2.0/UDP " + peer.host + ":" + peer.port + ";branch=z9hG4bKt" + BRANCH.incrementAndGet() + ";rport";
	}

	/** A request of the phone inside the dialog of an answered call, routed by its Record-Route. */
	static String inDialog(SipPeer phone, Response ok, String method, int cseq, String... headers) {
		String target = ((ContactHeader) ok.getHeader(ContactHeader.NAME)).getAddress().getURI().toString();
		RecordRouteHeader recordRoute = (RecordRouteHeader) ok.getHeader(RecordRouteHeader.NAME);
		FromHeader from = (FromHeader) ok.getHeader(FromHeader.NAME);
		ToHeader to = (ToHeader) ok.getHeader(ToHeader.NAME);
		String[] lines = { method + " " + target + " SIP/2.0", via(phone),
				"Route: " + recordRoute.getAddress(), "From: " + from.getAddress() + ";tag=" + from.getTag(),
				"To: " + to.getAddress() + ";tag=" + to.getTag(), "Call-ID: " + ok.getHeader("Call-ID").toString().substring(9).trim(),
				"CSeq: " + cseq + " " + method };
		return sip(String.join("\n", lines) + (headers.length > 0 ? "\n" + String.join("\n", headers) : ""));
	}
}
