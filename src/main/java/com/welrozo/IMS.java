/*
 * Loads the service's settings into the static fields of Constants before Spring starts, fills in
 * defaults and derived values, then starts the Spring Boot context, adds build, version and
 * hostname details, and logs everything. main fixes the order: readProperties reads the cluster
 * INI file and the keepalived nodes file, initializeSpecificConstantValue settles transports,
 * thread-pool sizes, peer addresses and the hostname, and getDebianVersion records the OS release.
 * After the context exists, initialize_GIT_INFO builds USER_AGENT from the version bean, the
 * hostname and a call-server version fetched over HTTP. Every step writes to the same shared
 * Constants fields, and each catches its own exceptions, so a failure leaves earlier values in
 * place rather than stopping startup.
 */
package com.welrozo;

import com.welrozo.helper.Constants;
import com.welrozo.ims.HelperIMS;
import com.welrozo.service.BranchAndJarInfoService;
import com.welrozo.service.FeatureIMSService;
import com.welrozo.service.VersionService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.prefs.Preferences;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ini4j.Ini;
import org.ini4j.IniPreferences;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.client.RestTemplate;

/**
 * Spring Boot entry point with scheduling enabled; all its own logic is static and runs from main
 * around SpringApplication.run.
 */
@SpringBootApplication
@EnableScheduling
public class IMS {
	private static final Logger logger = LogManager.getLogger(IMS.class);

	public static void main(String[] args) {
		// readProperties must run before SpringApplication.run so beans created during startup
		// already see the configured Constants; the Git and version step needs the finished
		// context, and logging comes last so USER_AGENT already has its hostname and CS suffixes.
		readProperties();
		ApplicationContext context = SpringApplication.run(IMS.class, args);
		initialize_GIT_INFO(context);
		logAllConfigurations();
	}

	/**
	 * Declared static so Spring can create this placeholder post-processor before the
	 * configuration class itself is instantiated.
	 */
	@Bean
	public static PropertySourcesPlaceholderConfigurer placeholderConfigurer() {
		PropertySourcesPlaceholderConfigurer propsConfig = new PropertySourcesPlaceholderConfigurer();
		// A missing git.properties is tolerated, and placeholders it cannot resolve are left as
		// written instead of failing context startup.
		propsConfig.setLocation(new ClassPathResource("git.properties"));
		propsConfig.setIgnoreResourceNotFound(true);
		propsConfig.setIgnoreUnresolvablePlaceholders(true);
		return propsConfig;
	}

	/**
	 * Only reads Constants, so it reflects whatever the earlier startup steps managed to set,
	 * including defaults left by a failed step.
	 */
	private static void logAllConfigurations() {
		logger.info("============================ Configuration Values : Start ============================");
		logger.info("{} ==> HOSTNAME : {}", IMS_V2, Constants.HOSTNAME);
		logger.info("{} ==> USER-AGENT {}", IMS_V2, Constants.USER_AGENT);
		logger.info("{} ==> MASTER-HOSTNAME : {}", IMS_V2, Constants.MASTER_HOSTNAME);
		logger.info("{} ==> IMS-MODE {}", IMS_V2, Constants.IMS_MODE);
		logger.info("{} ==> IMSV2SERVER-ROUTE {}", IMS_V2, Constants.IMSV2SERVER_ROUTE);
		logger.info("{} ==> V2STATE-MACHINE {}", IMS_V2, Constants.V2STATE_MACHINE);
		logger.info("{} ==> SCALABILITY {}", IMS_V2, Constants.SCALABILITY);
		logger.info("{} ==> HA-SYNC {}", IMS_V2, Constants.HA_SYNC);
		logger.info("{} ==> REDIS-IP:REDIS-PORT {}:{}", IMS_V2, Constants.REDIS_IP, Constants.REDIS_PORT);
		logger.info("{} ==> RECOVERYSYNC-PACKETS {}", IMS_V2, Constants.RECOVERYSYNC_PACKETS);
		logger.info("{} ==> MULTIPLE-REG {}", IMS_V2, Constants.MULTIPLE_REG);
		logger.info("{} ==> IMS-TRANSPORT-MODE {}", IMS_V2, Constants.IMS_TRANSPORT_MODE);
		logger.info("{} ==> PUBLIC-IP-ADDRESS {}", IMS_V2, Constants.PUBLIC_IP_ADDRESS);
		logger.info("{} ==> DOMAINNAMELIST {}", IMS_V2, Constants.DOMAINNAMELIST);
		logger.info("{} ==> LISTEN-IP-ADDRESS {}", IMS_V2, Constants.LISTEN_IP_ADDRESS);
		logger.info("{} ==> LISTEN-UDP-PORT {}", IMS_V2, Constants.LISTEN_UDP_PORT);
		logger.info("{} ==> LISTEN-TCP-PORT {}", IMS_V2, Constants.LISTEN_TCP_PORT);
		logger.info("{} ==> LISTEN-TLS-PORT {}", IMS_V2, Constants.LISTEN_TLS_PORT);
		logger.info("{} ==> SIPREGISTRAR-IP:PORT:TRANSPORT {}", IMS_V2,
				Constants.SIPREGISTRAR_IP + ":" + Constants.SIPREGISTRAR_PORT + ":" + Constants.SIPREGISTRAR_TRANSPORT);
		logger.info("{} ==> SIPSERVER-IP:PORT:TRANSPORT {}", IMS_V2,
				Constants.SIPSERVER_IP + ":" + Constants.SIPSERVER_PORT + ":" + Constants.SIPSERVER_TRANSPORT);
		logger.info("{} ==> CONFERENCING-SERVER-IP:PORT:TRANSPORT {}", IMS_V2,
				Constants.CONFERENCING_SERVER_IP + ":" + Constants.CONFERENCING_SERVER_PORT + ":"
						+ Constants.CONFERENCINGSERVER_TRANSPORT);
		logger.info("{} ==> FORWARDING-IP:PORT {}", IMS_V2,
				Constants.FORWARDING_IP_ADDRESS + ":" + Constants.FORWARDING_PORT);
		logger.info("{} ==> RLUREGISTRATION-SYNC {}", IMS_V2, Constants.RLUREGISTRATION_SYNC);
		logger.info("{} ==> RLUREGISTRAR-PORT {}", IMS_V2, Constants.RLUREGISTRAR_PORT);
		logger.info("{} ==> SUBSCRIBER_SAVE_TIMER_IN_MINUTES {}", IMS_V2,
				Constants.SUBSCRIBER_SAVE_TIMER_IN_MINUTES);
		logger.info("{} ==> BACKGROUND_TASK_TIMER_IN_MINUTES {}", IMS_V2,
				Constants.BACKGROUND_TASK_TIMER_IN_MINUTES);
		logger.info("{} ==> REGISTRATION_SAVE_TIMER_IN_MINUTES {}", IMS_V2,
				Constants.REGISTRATION_SAVE_TIMER_IN_MINUTES);
		logger.info("{} ==> THREADDELAY-RECOVERYSYNC-MILLISECONDS {}", IMS_V2,
				Constants.THREADDELAY_RECOVERYSYNC_MILLISECONDS);
		logger.info("{} ==> USERAGENTLIST {}", IMS_V2, Constants.USERAGENTLIST);
		logger.info("{} ==> DEBIAN_VERSION : {}", IMS_V2, Constants.DEBIAN_VERSION);
		logger.info("{} ==> SIPSERVER-PROFILENAME {}", IMS_V2, FeatureIMSService.SIPSERVER_PROFILENAME);
		// This one line is tagged with the CLUSTER label because the domain comes from the CLUSTER
		// section, not the IMS-V2 section.
		logger.info("{} ==> SIPSERVER-DOMAINNAME {}", CLUSTER, Constants.SIPSERVER_DOMAINNAME);
		logger.info("{} ==> BUILD-TIME : {}", IMS_V2, Constants.BUILD_TIME);
		logger.info("{} ==> BRANCH-NAME : {}", IMS_V2, Constants.GIT_BRANCHNAME);
		// The outer map has just two entries, so this logs two lines, each holding a whole inner
		// map's toString.
		buildConfigurations().forEach((k, v) -> {
			logger.info("{} ==> {}", k, v);
		});
		logger.info("============================ Configuration Values : End   ============================");
	}

	/**
	 * If opening or parsing the INI file throws, the catch below logs it and none of the later
	 * assignments, the defaulting step or the Debian lookup run, so Constants keep their initial
	 * values.
	 */
	private static void readProperties() {
		String clusterConfiguration = "/etc/default/coral";
		try {
			// IniPreferences exposes each INI section as a Preferences node, so
			// node("IMS-V2").get(key, def) returns def when the key is absent.
			Ini ini = new Ini(new File(clusterConfiguration));
			Preferences configuration = new IniPreferences(ini);
            Constants.SIPSERVER_DOMAINNAME = configuration.node("CLUSTER").get("DOMAIN", "");
            // The nodes file is read here, ahead of the IMS-V2 keys; an IOException from it skips
            // every assignment after this line.
            readCluster(configuration, new File("/etc/keepalived/nodes"));
			Constants.PUBLIC_IP_ADDRESS = configuration.node("IMS-V2").get("PUBLIC-IP-ADDRESS", "");
			Constants.LISTEN_IP_ADDRESS = configuration.node("IMS-V2").get("LISTEN-IP-ADDRESS", "127.0.0.1");
            // Preferences.getInt returns the default both when the key is missing and when its
            // text is not a valid integer, so a value such as 5060x silently becomes 5060.
            Constants.LISTEN_UDP_PORT = configuration.node("IMS-V2").getInt("LISTEN-UDP-PORT", 5060);
            Constants.LISTEN_TCP_PORT = configuration.node("IMS-V2").getInt("LISTEN-TCP-PORT", 5060);
            Constants.LISTEN_TLS_PORT = configuration.node("IMS-V2").getInt("LISTEN-TLS-PORT", 5061);
            Constants.IMS_TRANSPORT_MODE = configuration.node("IMS-V2").get("IMS-TRANSPORT-MODE", "UDP");
            Constants.SUBSCRIBER_SAVE_TIMER_IN_MINUTES = configuration.node("IMS-V2").getInt("SUBSCRIBER_SAVE_TIMER_IN_MINUTES",10);
            Constants.BACKGROUND_TASK_TIMER_IN_MINUTES = configuration.node("IMS-V2").getInt("BACKGROUND_TASK_TIMER_IN_MINUTES",0);
            Constants.REGISTRATION_SAVE_TIMER_IN_MINUTES = configuration.node("IMS-V2").getInt("REGISTRATION_SAVE_TIMER_IN_MINUTES",10);
            Constants.FORWARDING_IP_ADDRESS = configuration.node("IMS-V2").get("FORWARDING-IP-ADDRESS", "");
            Constants.FORWARDING_PORT = configuration.node("IMS-V2").getInt("FORWARDING-PORT", 0);
            Constants.FORWARDING_IP_ADDRESS_WITH_PORT = Constants.FORWARDING_IP_ADDRESS + ":" + Constants.FORWARDING_PORT;
            Constants.IMS_MODE = configuration.node("IMS-V2").get("IMS-MODE", "FEATUREIMS-SERVER");
            Constants.IMSV2SERVER_ROUTE = configuration.node("IMS-V2").get("IMSV2SERVER-ROUTE", "");
            Constants.SIPREGISTRAR_IP = configuration.node("IMS-V2").get("SIPREGISTRAR-IP", "");
            Constants.SIPREGISTRAR_PORT = configuration.node("IMS-V2").getInt("SIPREGISTRAR-PORT", 5060);
            Constants.SIPREGISTRAR_TRANSPORT = configuration.node("IMS-V2").get("SIPREGISTRAR-TRANSPORT", "UDP");
            Constants.RLUREGISTRATION_SYNC = configuration.node("IMS-V2").getBoolean("RLUREGISTRATION-SYNC", false);
            Constants.RLUREGISTRAR_PORT = configuration.node("IMS-V2").getInt("RLUREGISTRAR-PORT", 5062);
            Constants.CONFERENCING_SERVER_IP = configuration.node("IMS-V2").get("CONFERENCING-SERVER-IP", "");
            Constants.CONFERENCING_SERVER_PORT = configuration.node("IMS-V2").getInt("CONFERENCING-SERVER-PORT", 5060);
            Constants.CONFERENCINGSERVER_TRANSPORT = configuration.node("IMS-V2").get("CONFERENCINGSERVER-TRANSPORT","UDP");
            Constants.SIPSERVER_IP = configuration.node("IMS-V2").get("SIPSERVER-IP", "");
            Constants.SIPSERVER_PORT = configuration.node("IMS-V2").getInt("SIPSERVER-PORT", 5060);
            Constants.SIPSERVER_TRANSPORT = configuration.node("IMS-V2").get("SIPSERVER-TRANSPORT","UDP");
            Constants.V2STATE_MACHINE = configuration.node("IMS-V2").getBoolean("V2STATE-MACHINE",true);
            // These two default to null rather than an empty string, so later readers must handle
            // null.
            Constants.DOMAINNAMELIST = configuration.node("IMS-V2").get("DOMAINNAMELIST", null);
            Constants.USERAGENTLIST = configuration.node("IMS-V2").get("USERAGENTLIST", null);
            Constants.CORALKEYSTORE_PASS = configuration.node("IMS-V2").get("CORALKEYSTORE-PASS", "<keystore-password>");
            Constants.SCALABILITY = configuration.node("IMS-V2").get("SCALABILITY", "HIGH");
            Constants.HA_SYNC = configuration.node("IMS-V2").getBoolean("HA-SYNC", true);
            Constants.RECOVERYSYNC_PACKETS = configuration.node("IMS-V2").getBoolean("RECOVERYSYNC-PACKETS", false);
            Constants.MULTIPLE_REG = configuration.node("IMS-V2").getBoolean("MULTIPLE-REG", false);
            Constants.THREADDELAY_RECOVERYSYNC_MILLISECONDS = configuration.node("IMS-V2").getInt("THREADDELAY-RECOVERYSYNC-MILLISECONDS",1000);
            Constants.CORALKEYSTORE_PASS = configuration.node("IMS-V2").get("CORALKEYSTORE-PASS", "<keystore-password>");
            Constants.CORALKEYSTORE_FILEPATH = configuration.node("IMS-V2").get("CORALKEYSTORE-FILEPATH", "/etc/welrozo/certs/coralkeystore.jks");
            Constants.SIPREGISTRAR_TCPPORT = configuration.node("IMS-V2").getInt("SIPREGISTRAR-TCPPORT", 5060);
            Constants.SIPREGISTRAR_TLSPORT = configuration.node("IMS-V2").getInt("SIPREGISTRAR-TLSPORT", 5061);
            Constants.SIPSERVER_TCPPORT = configuration.node("IMS-V2").getInt("SIPSERVER-TCPPORT", 5060);
            // Accepts both spellings of the key: the hyphenated one wins, then the underscore one,
            // then 5061.
            Constants.SIPSERVER_TLSPORT = configuration.node("IMS-V2").getInt("SIPSERVER-TLSPORT",
                    configuration.node("IMS-V2").getInt("SIPSERVER_TLSPORT", 5061));
            Constants.CONFERENCING_SERVER_TCPPORT = configuration.node("IMS-V2").getInt("CONFERENCING-SERVER-TCPPORT", 5060);
            Constants.CONFERENCING_SERVER_TLSPORT = configuration.node("IMS-V2").getInt("CONFERENCING-SERVER-TLSPORT", 5061);
            Constants.REDIS_IP = configuration.node("IMS-V2").get("REDIS-IP", "127.0.0.1");
            Constants.REDIS_PORT = configuration.node("IMS-V2").getInt("REDIS-PORT", 6379);

			// Runs only after every raw key is loaded, because it rewrites several of them (mode,
			// public IP, peer addresses) from the others.
			initializeSpecificConstantValue();
			getDebianVersion();
		} catch (Exception e) {
			logger.error("Error while reading properties {}", e.getMessage(), e);
		}
	}

	/**
	 * The key of the REST API's Cluster scheme, from [CLUSTER], and the addresses of the cluster's
	 * nodes, one name:ip line each in the keepalived nodes file (as its virtualip_main: line).
	 */
	private static void readCluster(Preferences configuration, File nodesFile) throws IOException {
		Constants.CLUSTER_KEY = configuration.node("CLUSTER").get("CLUSTER-KEY", "");
		// A missing nodes file is not an error; NODE_IP_LIST just gets no entries.
		if (nodesFile.exists()) {
			for (String node : Files.readAllLines(nodesFile.toPath())) {
				// Lines that do not split into exactly two parts are skipped, including blank
				// lines (one part) and lines with more than one colon.
				String[] nameAndIp = node.split(":");
				if (nameAndIp.length == 2) {
					Constants.NODE_IP_LIST.put(nameAndIp[1].trim(), nameAndIp[0].trim());
				}
			}
		}
	}

	/**
	 * Normalises the raw settings into the form the rest of the service uses; its own catch means
	 * an exception midway leaves the remaining derived values unset.
	 */
	private static void initializeSpecificConstantValue() {
		try {
			if (Constants.IMS_MODE != null && !Constants.IMS_MODE.isEmpty()) {
				Constants.IMS_MODE = Constants.IMS_MODE.trim();
			}
			// The hostname is resolved here, during readProperties, so it is ready when
			// initialize_GIT_INFO appends it to USER_AGENT.
			fetchAndSetHostname();			
			// An empty DOMAIN in the CLUSTER section falls back to a fixed default domain.
			if ((Constants.SIPSERVER_DOMAINNAME == null || Constants.SIPSERVER_DOMAINNAME.isEmpty())) {
				Constants.SIPSERVER_DOMAINNAME = "sbc.telco.example";
			}
			// Each level fixes core size, max size, queue capacity and keep-alive; an empty value
			// is treated as LOW and stored as LOW, while an unrecognised value sets none of the
			// four pool constants.
			if (Constants.SCALABILITY.isEmpty() || Constants.SCALABILITY.equalsIgnoreCase("LOW")) {
				Constants.SCALABILITY = "LOW";
				Constants.CORE_POOL_SIZE = 10;
				Constants.MAX_POOL_SIZE = 20;
				Constants.QUEUE_CAPACITY = 300;
				Constants.KEEP_ALIVE_TIME = 10L;
			}else if (Constants.SCALABILITY.equalsIgnoreCase("MEDIUM")) {
				Constants.CORE_POOL_SIZE = 30;
				Constants.MAX_POOL_SIZE = 50;
				Constants.QUEUE_CAPACITY = 1000;
				Constants.KEEP_ALIVE_TIME = 10L;	
			}else if (Constants.SCALABILITY.equalsIgnoreCase("HIGH")) {
				Constants.CORE_POOL_SIZE = 50;
				Constants.MAX_POOL_SIZE = 70;
				Constants.QUEUE_CAPACITY =3000;
				Constants.KEEP_ALIVE_TIME = 10L;
			}	
			
			// A non-empty public IP marks the node as behind NAT; otherwise the public address is
			// the listen address, so later code can always read PUBLIC_IP_ADDRESS.
			if (Constants.PUBLIC_IP_ADDRESS.length() > 0) {
              Constants.NAT = true;
            } else {
                Constants.PUBLIC_IP_ADDRESS = Constants.LISTEN_IP_ADDRESS;
            }
            // The transport list is upper-cased and split on commas, so udp,tls enables UDP and
            // TLS; entries are not trimmed, so UDP, TCP leaves the second entry as space-TCP,
            // which matches nothing.
            String[] listenTransport = Constants.IMS_TRANSPORT_MODE.toUpperCase().split(",");
            if(listenTransport.length <= 0){
                Constants.LISTEN_ON_UDP = true;
            }
            for (String transport : listenTransport) {
                if (transport.equals("UDP")) {
                    Constants.LISTEN_ON_UDP = true;
                } else if (transport.equals("TCP")) {
                    Constants.LISTEN_ON_TCP = true;
                } else if (transport.equals("TLS")) {
                    Constants.LISTEN_ON_TLS = true;
                    // Restores the keystore path and password only when TLS is enabled and the
                    // configured path is empty.
                    if (Constants.CORALKEYSTORE_FILEPATH.length() <= 0) {
                        Constants.CORALKEYSTORE_FILEPATH = "/etc/welrozo/certs/coralkeystore.jks";
                        Constants.CORALKEYSTORE_PASS = "<keystore-password>";
                    }
                }
            }
            // Guarantees at least one listener: if no entry matched any transport, UDP is switched
            // on.
            if (Constants.LISTEN_ON_UDP == false && Constants.LISTEN_ON_TCP == false && Constants.LISTEN_ON_TLS == false) {
                Constants.LISTEN_ON_UDP = true;
            } 
			
			// Mode names match case-insensitively and are then stored in canonical upper case;
			// both server-side modes and the SBC mode turn HA_SYNC off.
			if (Constants.IMS_MODE.equalsIgnoreCase("IMSV2-SERVER")) {
                Constants.IMS_MODE = "IMSV2-SERVER";
				Constants.HA_SYNC = Boolean.FALSE;
                // In this mode the SIP server is the anchor: an empty conferencing or registrar IP
                // copies the SIP server's IP, port and transport. Only plain address strings are
                // built here, not the TCP or TLS ones.
                if (Constants.CONFERENCING_SERVER_IP == null || Constants.CONFERENCING_SERVER_IP.length() <= 0) {
                    Constants.CONFERENCING_SERVER_IP = Constants.SIPSERVER_IP;
                    Constants.CONFERENCING_SERVER_PORT = Constants.SIPSERVER_PORT;
                    Constants.CONFERENCINGSERVER_TRANSPORT = Constants.SIPSERVER_TRANSPORT;
                }
                if (Constants.SIPREGISTRAR_IP == null || Constants.SIPREGISTRAR_IP.length() <= 0) {
                    Constants.SIPREGISTRAR_IP = Constants.SIPSERVER_IP;
                    Constants.SIPREGISTRAR_PORT = Constants.SIPSERVER_PORT;
                    Constants.SIPREGISTRAR_TRANSPORT = Constants.SIPSERVER_TRANSPORT;
                }
                Constants.SIPREGISTRAR_ADDRESS = Constants.SIPREGISTRAR_IP + ":" + Constants.SIPREGISTRAR_PORT;
                Constants.SIPSERVER_ADDRESS = Constants.SIPSERVER_IP  + ":" + Constants.SIPSERVER_PORT;
                Constants.CONFERENCESERVER_ADDRESS = Constants.CONFERENCING_SERVER_IP  + ":" + Constants.CONFERENCING_SERVER_PORT;
				// Routing to the SIP server is enabled only when IMSV2SERVER-ROUTE equals
				// SIPSERVER, ignoring case; any other value leaves the flag as initialised.
				if (Constants.IMSV2SERVER_ROUTE.equalsIgnoreCase("SIPSERVER")) {
					Constants.IMSV2_ROUTETO_SIPSERVER = true;
				}
            } else if (Constants.IMS_MODE.equalsIgnoreCase("SUBSCRIBER-SERVER")) {
                Constants.V2STATE_MACHINE = false;
                Constants.IMS_MODE = "SUBSCRIBER-SERVER";
				Constants.HA_SYNC = Boolean.FALSE;
            } else if (Constants.IMS_MODE.equalsIgnoreCase("IMSV2-SBC")) {
                Constants.V2STATE_MACHINE = false;
                Constants.IMS_MODE = "IMSV2-SBC";
				Constants.HA_SYNC = Boolean.FALSE;
            }else {
				if (Constants.IMS_MODE == null || Constants.IMS_MODE.length() <= 0) {
                    Constants.IMS_MODE = "FEATUREIMS-SERVER";
                }
                // In this branch the registrar is the anchor and is mandatory; without it the
                // process exits with status 0 straight away, so the catch below is never reached.
                if (Constants.SIPREGISTRAR_IP == null || Constants.SIPREGISTRAR_IP.length() <= 0) {
                    System.out.println("\nExiting the application. SIPREGISTRAR-IP is missing in coral file. "
                            + "Please fill the IP and restart the Application.\n");
                    System.exit(0);
                }
                // Empty conferencing or SIP server IPs copy the registrar's IP and UDP, TCP and
                // TLS ports, but not its transport.
                if (Constants.CONFERENCING_SERVER_IP == null || Constants.CONFERENCING_SERVER_IP.length() <= 0) {
                    Constants.CONFERENCING_SERVER_IP = Constants.SIPREGISTRAR_IP;
                    Constants.CONFERENCING_SERVER_PORT = Constants.SIPREGISTRAR_PORT;
                    Constants.CONFERENCING_SERVER_TCPPORT = Constants.SIPREGISTRAR_TCPPORT;
                    Constants.CONFERENCING_SERVER_TLSPORT = Constants.SIPREGISTRAR_TLSPORT;
                }
                if (Constants.SIPSERVER_IP == null || Constants.SIPSERVER_IP.length() <= 0) {
                    Constants.SIPSERVER_IP = Constants.SIPREGISTRAR_IP;
                    Constants.SIPSERVER_PORT = Constants.SIPREGISTRAR_PORT;
                    Constants.SIPSERVER_TCPPORT = Constants.SIPREGISTRAR_TCPPORT;
                    Constants.SIPSERVER_TLSPORT = Constants.SIPREGISTRAR_TLSPORT;
                }
				Constants.SIPREGISTRAR_ADDRESS = Constants.SIPREGISTRAR_IP + ":" + Constants.SIPREGISTRAR_PORT;
                Constants.SIPSERVER_ADDRESS = Constants.SIPSERVER_IP  + ":" + Constants.SIPSERVER_PORT ;
                Constants.CONFERENCESERVER_ADDRESS = Constants.CONFERENCING_SERVER_IP  + ":" + Constants.CONFERENCING_SERVER_PORT;

                Constants.SIPREGISTRAR_TCPADDRESS = Constants.SIPREGISTRAR_IP + ":" + Constants.SIPREGISTRAR_TCPPORT;
                Constants.SIPREGISTRAR_TLSADDRESS = Constants.SIPREGISTRAR_IP + ":" + Constants.SIPREGISTRAR_TLSPORT;
                Constants.SIPSERVER_TCPADDRESS = Constants.SIPSERVER_IP  + ":" + Constants.SIPSERVER_TCPPORT ;
                Constants.SIPSERVER_TLSADDRESS = Constants.SIPSERVER_IP  + ":" + Constants.SIPSERVER_TLSPORT ;
                Constants.CONFERENCESERVER_TCPADDRESS = Constants.CONFERENCING_SERVER_IP  + ":" + Constants.CONFERENCING_SERVER_TCPPORT;
                Constants.CONFERENCESERVER_TLSADDRESS = Constants.CONFERENCING_SERVER_IP  + ":" + Constants.CONFERENCING_SERVER_TLSPORT;
            }			
		} catch (Exception e) {
			logger.error("Error in initializeSpecificConstantValue method {}", e.getMessage(), e);
		}
	}

	/**
	 * Tries three hostname sources in turn: the local HTTP endpoint, then the shell hostname
	 * command, then InetAddress.getLocalHost; a failure at one falls through to the next.
	 */
	public static void fetchAndSetHostname() {
        try {
            RestTemplate restTemplate = new RestTemplate();
			// With RestTemplate's default error handler a 4xx or 5xx reply throws and lands in the
			// catch below, so the else branch mostly covers a 2xx reply with no body.
			ResponseEntity<String> response = restTemplate.getForEntity(HOSTNAME_API_URL, String.class);
            if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
                Constants.HOSTNAME = response.getBody().trim();
            }else{
                // Only the last line the command prints is kept, trimmed; empty output leaves
                // HOSTNAME unchanged.
                String output = "";
                String[] cmd = new String[]{"/bin/sh", "-c", "hostname"};
                Process process = Runtime.getRuntime().exec(cmd);
                // Waits for the command to exit before reading its output.
                process.waitFor();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output = line.trim();
                    }
                }

                if (!output.isEmpty()) {
                    Constants.HOSTNAME = output;
                }
            }
        } catch (Exception e) {
            // Same shell fallback as the else branch above; only when it also throws does
            // InetAddress get used.
            logger.warn("Exception while fetching hostname from API");
            try {
                String output = "";
                String[] cmd = new String[]{"/bin/sh", "-c", "hostname"};
                Process process = Runtime.getRuntime().exec(cmd);
                process.waitFor();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output = line.trim();
                    }
                }
                if (!output.isEmpty()) {
                    Constants.HOSTNAME = output;
                }
            } catch (Exception ex) {
                logger.warn("Error while fetching hostname from commandLine");
                try {
                    InetAddress localHost = InetAddress.getLocalHost();
                    Constants.HOSTNAME = localHost.getHostName();
                } catch (Exception exe) {
                    logger.warn("Error while fetching hostname from InetAddress {}", exe);
                }
            }
        }
    }

	/**
	 * Stores the third whitespace-separated field of the Debian line in /etc/issue; for a line
	 * Debian GNU/Linux 12 that is 12.
	 */
	private static void getDebianVersion() {
        String line = "";
        String output = "";

        try {
            String[] cmd = {"/bin/sh", "-c", "cat /etc/issue | grep Debian | awk '{print $3}'"};
            Process process = Runtime.getRuntime().exec(cmd);
            process.waitFor();

            try (BufferedReader buf = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                // When several lines match, the last one wins; no match leaves DEBIAN_VERSION
                // unchanged.
                while ((line = buf.readLine()) != null) {
                    output = line;
                }
            }
        } catch (Exception e) {
            logger.error("Exception to fetch getDebianVersion:" + e.getMessage());
        }
        if (output.length() > 0) {
            Constants.DEBIAN_VERSION = output.trim();
        }
    }

	/**
	 * Builds a fresh snapshot on each call from the current Constants and HelperIMS values, so it
	 * reflects runtime changes.
	 */
	public static Map<String, Object> buildConfigurations() {
        // LinkedHashMap keeps insertion order, so logs and other callers see keys in the order
        // written here.
        Map<String, Object> config = new LinkedHashMap<>();

        Map<String, Object> defaultConfig = new LinkedHashMap<>();
        defaultConfig.put("IMS-MODE", Constants.IMS_MODE);
        defaultConfig.put("IMS-TRANSPORT-MODE", Constants.IMS_TRANSPORT_MODE);
        // These three keys carry their own spaces and colon, which appear as-is in the output.
        defaultConfig.put(" MASTER-HOSTNAME : ", Constants.MASTER_HOSTNAME);
		defaultConfig.put(" CONTROLISHERE : ", HelperIMS.controlIsHere.get());
        defaultConfig.put(" CONTROL_COUNT : ", HelperIMS.controlCount.get());
        defaultConfig.put("SIPREGISTRAR",Constants.SIPREGISTRAR_IP + ":" + Constants.SIPREGISTRAR_PORT + ":" + Constants.SIPREGISTRAR_TRANSPORT);
        defaultConfig.put("SIPSERVER",Constants.SIPSERVER_IP + ":" + Constants.SIPSERVER_PORT + ":" + Constants.SIPSERVER_TRANSPORT);
        defaultConfig.put("CONFERENCING-SERVER", Constants.CONFERENCING_SERVER_IP + ":" + Constants.CONFERENCING_SERVER_PORT + ":" + Constants.CONFERENCINGSERVER_TRANSPORT );
        defaultConfig.put("FORWARDING-IP:PORT", Constants.FORWARDING_IP_ADDRESS + ":" + Constants.FORWARDING_PORT);
        defaultConfig.put("PUBLIC-IP-ADDRESS", Constants.PUBLIC_IP_ADDRESS);
        defaultConfig.put("LISTEN-IP-ADDRESS", Constants.LISTEN_IP_ADDRESS);
        defaultConfig.put("LISTEN-UDP-PORT", Constants.LISTEN_UDP_PORT);
        defaultConfig.put("LISTEN-TCP-PORT", Constants.LISTEN_TCP_PORT);
        defaultConfig.put("LISTEN-TLS-PORT", Constants.LISTEN_TLS_PORT);
        defaultConfig.put("RLUREGISTRAR-PORT", Constants.RLUREGISTRAR_PORT);
        defaultConfig.put("DOMAINNAMELIST", Constants.DOMAINNAMELIST);
		defaultConfig.put("Version", Constants.USER_AGENT);
        defaultConfig.put("IMSV2SERVER-ROUTE", Constants.IMSV2SERVER_ROUTE);
		defaultConfig.put("V2STATE-MACHINE", Constants.V2STATE_MACHINE);
        defaultConfig.put("HA-SYNC", Constants.HA_SYNC);
        defaultConfig.put("REDIS-IP", Constants.REDIS_IP);
        defaultConfig.put("REDIS-PORT", Constants.REDIS_PORT);
		defaultConfig.put("RECOVERYSYNC-PACKETS", Constants.RECOVERYSYNC_PACKETS);
        defaultConfig.put("MULTIPLE-REGISTRATIONS", Constants.MULTIPLE_REG);
        defaultConfig.put("RLUREGISTRATION-SYNC", Constants.RLUREGISTRATION_SYNC);
        defaultConfig.put("SCALABILITY", Constants.SCALABILITY);
        defaultConfig.put("SUBSCRIBER_SAVE_TIMER_IN_MINUTES", Constants.SUBSCRIBER_SAVE_TIMER_IN_MINUTES);
        defaultConfig.put("BACKGROUND_TASK_TIMER_IN_MINUTES", Constants.BACKGROUND_TASK_TIMER_IN_MINUTES);
        defaultConfig.put("REGISTRATION_SAVE_TIMER_IN_MINUTES", Constants.REGISTRATION_SAVE_TIMER_IN_MINUTES);
        defaultConfig.put("THREADDELAY_RECOVERYSYNC_MILLISECONDS", Constants.THREADDELAY_RECOVERYSYNC_MILLISECONDS);


        // Values here come from lookups or other beans rather than directly from the INI file.
        Map<String, Object> derivedConfig = new LinkedHashMap<>();
        derivedConfig.put("HOSTNAME", Constants.HOSTNAME);
        derivedConfig.put("USERAGENTLIST", Constants.USERAGENTLIST);
        derivedConfig.put("DEBIAN_VERSION", Constants.DEBIAN_VERSION);
        derivedConfig.put("SIPSERVER-PROFILENAME", FeatureIMSService.SIPSERVER_PROFILENAME);
        derivedConfig.put("SIPSERVER-DOMAINNAME", Constants.SIPSERVER_DOMAINNAME);
        derivedConfig.put("BUILD-TIME", Constants.BUILD_TIME);
        derivedConfig.put("BRANCH-NAME", Constants.GIT_BRANCHNAME);

        // Both inner maps and the outer map are wrapped unmodifiable, so callers cannot alter the
        // snapshot.
        config.put("defaultConfigurations", Collections.unmodifiableMap(defaultConfig));
		config.put("derivedConfigurations", Collections.unmodifiableMap(derivedConfig));

        return Collections.unmodifiableMap(config);
    }

    /**
     * Must run after the context starts, since it needs beans; any exception is logged and leaves
     * GIT_BRANCHNAME, BUILD_TIME and USER_AGENT as they stood.
     */
    private static void initialize_GIT_INFO(ApplicationContext context) {
        try {
            // getBean fetches the beans that hold build metadata and the current version.
            BranchAndJarInfoService branchAndJarInfoService = context.getBean(BranchAndJarInfoService.class);
            if (branchAndJarInfoService != null) {
                Constants.GIT_BRANCHNAME = branchAndJarInfoService.getBranchName();
                Constants.BUILD_TIME = branchAndJarInfoService.getBuildTime();
            }
            VersionService versionService = context.getBean(VersionService.class);
            // A missing version gives an empty string, so USER_AGENT then starts with an
            // underscore, for example _node1.
            Constants.USER_AGENT = (versionService != null && versionService.getCurrentVersion() != null)
                    ? versionService.getCurrentVersion()
                    : "";
                    // Produces version_hostname, for example 2.1 on host node1 gives 2.1_node1;
                    // getCsVersion may append a further suffix.
                    Constants.USER_AGENT = Constants.USER_AGENT+"_"+Constants.HOSTNAME;
            getCsVersion();
        } catch (Exception e) {
            logger.error("Error in initialize_GIT_INFO method {}", e.getMessage(), e);            
        }
    }
    /**
     * Labels used as the first placeholder in configuration log lines, matching the INI section
     * names.
     */
    private static final String CLUSTER="CLUSTER";
    private static final String IMS_V2="IMS-V2";
	/**
	 * Local endpoints queried for the hostname and for the call-server version.
	 */
	private static final String HOSTNAME_API_URL = "http://127.0.0.1/hostname";
	private static final String CSVERSION_URL = "http://127.0.0.1:8080/configuration/";

    /**
     * Appends the call-server version only on a 2xx reply with a body; on any exception USER_AGENT
     * keeps its earlier value.
     */
    public static void getCsVersion(){
        try {
            RestTemplate restTemplate = new RestTemplate();
            ResponseEntity<String> response = restTemplate.getForEntity(CSVERSION_URL, String.class);
            if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
               String csVersion=response.getBody().trim();
			   // Continuing the example, a reply of 5.0 turns 2.1_node1 into 2.1_node1_CS5.0.
			   Constants.USER_AGENT = Constants.USER_AGENT + "_CS" + csVersion;
               logger.info("CallServer Version {}", csVersion);
            }
        } catch (Exception e) {
            // Logged as a warning only, since a missing call-server version does not stop startup.
            logger.warn("Error in getCsVersion {}",e.getMessage());
        }
    }
}
