package com.welrozo;

import com.welrozo.helper.Constants;

import java.lang.reflect.Method;

import org.springframework.boot.test.context.SpringBootTest;

/**
 * Starts the whole program, as IMS.main does after reading /etc/default/coral: each test class
 * sets the Constants that the coral file would give in a static block through coral(mode), and
 * runs in its own JVM (surefire reuseForks=false), against the real MariaDB and Redis.
 */
@SpringBootTest(classes = IMS.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {
		"server.port=" + ImsTestBase.HTTP_PORT,
		"spring.datasource.switch.url=jdbc:mariadb://127.0.0.1:3306/switch_test?createDatabaseIfNotExist=true" })
public abstract class ImsTestBase {

	public static final int HTTP_PORT = 19090;
	public static final int SIP_PORT = 15060;
	public static final int REGISTRAR_PORT = 15070;

	/** The coral file of one node on 127.0.0.1, in the given IMS-MODE, with the registrar a test peer. */
	protected static void coral(String mode) {
		Constants.IMS_MODE = mode;
		Constants.LISTEN_IP_ADDRESS = "127.0.0.1";
		Constants.LISTEN_UDP_PORT = SIP_PORT;
		Constants.SIPREGISTRAR_IP = "127.0.0.1";
		Constants.SIPREGISTRAR_PORT = REGISTRAR_PORT;
		Constants.SIPSERVER_IP = "127.0.0.1";
		Constants.SIPSERVER_PORT = REGISTRAR_PORT;
		Constants.CONFERENCING_SERVER_IP = "127.0.0.1";
		Constants.CONFERENCING_SERVER_PORT = REGISTRAR_PORT;
		Constants.SIPSERVER_DOMAINNAME = "127.0.0.1";
		Constants.SCALABILITY = "LOW";
		try {
			Method derive = IMS.class.getDeclaredMethod("initializeSpecificConstantValue");
			derive.setAccessible(true);
			derive.invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// This node is the master, whether or not the hostname stand-in answers.
		Constants.MASTER_HOSTNAME = Constants.HOSTNAME;
	}
}
