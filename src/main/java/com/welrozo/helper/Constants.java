/*
 * Holds process-wide settings as public static fields: hosts, ports, transports, timers, flags and
 * thread-pool sizes, plus error and message codes. Only the four mode names are final. Every other
 * field starts with a default and can be reassigned at run time, after which all readers share the
 * new value. The address strings are built once, when the class first loads, from the IP and port
 * fields above them, so they do not follow later changes to those fields.
 */
package com.welrozo.helper;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

public class Constants {

    /**
     * Compile-time constants, so they are inlined wherever used; IMS_MODE starts as one of them.
     */
    public static final String SUBSCRIBER_SERVER = "SUBSCRIBER-SERVER";
    public static final String IMSV2_SBC = "IMSV2-SBC";
    public static final String IMSV2_SERVER = "IMSV2-SERVER";
    public static final String FEATUREIMS_SERVER = "FEATUREIMS-SERVER";
    /**
     * Private, so the class is never instantiated and all members are reached statically.
     */
    private Constants() {
    }

    /**
     * From here on fields are non-final, so any code can reassign them and every thread reads the
     * same shared slot.
     */
    public static  String SIPSERVER_DOMAINNAME = "sbc.voiceco.example";
    /**
     * A concurrent map, so threads can add and read entries without outside locking.
     */
    public static ConcurrentMap<String, String> NODE_IP_LIST = new ConcurrentHashMap<>();
    public static String CLUSTER_KEY = "";
    public static String WEBSOCKET_KEY = "";

    /**
     * Settings use boxed types such as Boolean and Integer, so a field set to null throws
     * NullPointerException wherever it is unboxed.
     */
    public static Boolean ENABLE_REDIS_PUB_SUB = true;
    public static String IMS_TRANSPORT_MODE = "UDP";
    public static String PUBLIC_IP_ADDRESS = "";
    public static String IMSV2SERVER_ROUTE = "";
    public static String LISTEN_IP_ADDRESS = "";
    public static Integer LISTEN_UDP_PORT = 5060;
    public static Integer LISTEN_TCP_PORT = 5060;
    public static Integer LISTEN_TLS_PORT = 5061;
    public static Integer SUBSCRIBER_SAVE_TIMER_IN_MINUTES = 10;
    public static Integer BACKGROUND_TASK_TIMER_IN_MINUTES = 0;
    public static Integer REGISTRATION_SAVE_TIMER_IN_MINUTES = 10;
    public static String FORWARDING_IP_ADDRESS = "";
    public static Integer FORWARDING_PORT = 0;
    public static String FORWARDING_IP_ADDRESS_WITH_PORT = "";
    public static String IMS_MODE = FEATUREIMS_SERVER;
    public static String HOSTNAME = "";
    public static String MASTER_HOSTNAME = "";
    public static String USER_AGENT = "IMSV2";
    public static Integer SIPREGISTRAR_PORT = 5060;
    public static String SIPREGISTRAR_IP = "";
    public static String SIPREGISTRAR_TRANSPORT = "UDP";
    public static Boolean RLUREGISTRATION_SYNC = false;
    public static Integer RLUREGISTRAR_PORT = 0;
    public static Boolean HA_SYNC = true;
    public static String CONFERENCING_SERVER_IP = "";
    public static Integer CONFERENCING_SERVER_PORT = 5060;
    public static String CONFERENCINGSERVER_TRANSPORT = "UDP";
    public static String SIPSERVER_IP = "";
    public static Integer SIPSERVER_PORT = 5060;
    public static String SIPSERVER_TRANSPORT = "UDP";
    public static String GIT_BRANCHNAME = "";
    public static String BUILD_TIME = "";
    public static Boolean V2STATE_MACHINE = true;
    /**
     * Unlike most string settings, DOMAINNAMELIST and USERAGENTLIST start as null, so calling a
     * method on either before it is set throws NullPointerException.
     */
    public static String DOMAINNAMELIST = null;
    public static String REDIS_IP = "127.0.0.1";
    public static Integer REDIS_PORT = 6379;
    public static String CORALKEYSTORE_PASS = "<KEYSTORE_PASSWORD>";
    public static String CORALKEYSTORE_FILEPATH = "/etc/welrozo/certs/coralkeystore.jks";
    public static String USERAGENTLIST = null;
    public static String SCALABILITY = "HIGH";
    public static Integer THREADDELAY_RECOVERYSYNC_MILLISECONDS = 1000;
    public static Boolean MULTIPLE_REG = false;
    public static String DEBIAN_VERSION = "10";
    public static Boolean NAT = false;

    public static Integer SIPREGISTRAR_TCPPORT = 5060;
    public static Integer SIPREGISTRAR_TLSPORT = 5061;
    public static Integer SIPSERVER_TCPPORT = 5060;
    public static Integer SIPSERVER_TLSPORT = 5061;
    public static Integer CONFERENCING_SERVER_TCPPORT = 5060;
    public static Integer CONFERENCING_SERVER_TLSPORT = 5061;

    /**
     * Built by concatenation during class initialization from the IP and port values present at
     * that moment. Reassigning an IP or port later leaves these strings unchanged: setting
     * SIPREGISTRAR_PORT to 5070 afterwards still leaves the old port in SIPREGISTRAR_ADDRESS.
     * Static initializers run top to bottom, so these lines must stay below the fields they read,
     * or they would read null and produce "null:null".
     */
    public static String SIPREGISTRAR_ADDRESS = Constants.SIPREGISTRAR_IP + ":" + Constants.SIPREGISTRAR_PORT;
    public static String SIPSERVER_ADDRESS = Constants.SIPSERVER_IP + ":" + Constants.SIPSERVER_PORT;
    public static String CONFERENCESERVER_ADDRESS = Constants.CONFERENCING_SERVER_IP + ":" + Constants.CONFERENCING_SERVER_PORT;

    public static String SIPREGISTRAR_TCPADDRESS = Constants.SIPREGISTRAR_IP + ":" + Constants.SIPREGISTRAR_TCPPORT;
    public static String SIPREGISTRAR_TLSADDRESS = Constants.SIPREGISTRAR_IP + ":" + Constants.SIPREGISTRAR_TLSPORT;
    public static String SIPSERVER_TCPADDRESS = Constants.SIPSERVER_IP + ":" + Constants.SIPSERVER_TCPPORT;
    public static String SIPSERVER_TLSADDRESS = Constants.SIPSERVER_IP + ":" + Constants.SIPSERVER_TLSPORT;
    public static String CONFERENCESERVER_TCPADDRESS = Constants.CONFERENCING_SERVER_IP + ":" + Constants.CONFERENCING_SERVER_TCPPORT;
    public static String CONFERENCESERVER_TLSADDRESS = Constants.CONFERENCING_SERVER_IP + ":" + Constants.CONFERENCING_SERVER_TLSPORT;

    /**
     * The listening addresses follow the same rule: they are fixed at class load from
     * LISTEN_IP_ADDRESS and the three listen ports.
     */
    public static String LISTENING_UDPADDRESS = Constants.LISTEN_IP_ADDRESS + ":" + Constants.LISTEN_UDP_PORT;
    public static String LISTENING_TCPADDRESS = Constants.LISTEN_IP_ADDRESS + ":" + Constants.LISTEN_TCP_PORT;
    public static String LISTENING_TLSADDRESS = Constants.LISTEN_IP_ADDRESS + ":" + Constants.LISTEN_TLS_PORT;
    public static Boolean LISTEN_ON_UDP = false;
    public static Boolean LISTEN_ON_TCP = false;
    public static Boolean LISTEN_ON_TLS = false;
    public static Boolean RECOVERYSYNC_PACKETS = false;

    // Thread Pool Configuration Constants
    public static Integer CORE_POOL_SIZE = 10;
    public static Integer MAX_POOL_SIZE = 20;
    public static Integer QUEUE_CAPACITY = 300;
    /**
     * Read together with THREAD_TIME_UNIT, the default keep-alive is 10 minutes; changing only the
     * unit to SECONDS makes it 10 seconds.
     */
    public static Long KEEP_ALIVE_TIME = 10L;
    public static TimeUnit THREAD_TIME_UNIT = TimeUnit.MINUTES;

    // IMSV2 routing to SIPSERVER.
    public static Boolean IMSV2_ROUTETO_SIPSERVER = false;

    // Error Constants
    public enum Error {
        /**
         * Codes are grouped by range, not by declaration order, and every value is distinct. For
         * example, BAD_INPUT_DATA is 20000 but follows codes above 50000, so ordinal() does not
         * match the code and getNumVal gives the number.
         */
        OK(0),

        INCORRECT_CREDENTIALS(100000),
        ACCOUNT_NOT_ENABLED(100001),
        ACCOUNT_BLOCKED(100002),
        ACCOUNT_EXPIRED(100003),
        CREDENTIAL_EXPIRED(100004),
        TOO_MANY_FAILED_ATTEMPTS(100005),
        TOO_MANY_DAYS(100006),

        UNKNOWN_ERROR(999999),

        COMMAND_EXECUTION_ERROR(50000),
        XML_RPcCLIENT_ERROR(50001),
        BAD_CREDENTIAL(100007),
        BAD_INPUT_DATA(20000),
        RECORDS_NOT_FOUND(100008),
        EXTENSION_RANGE_ALREADY_EXISTS(100009),
        COS_REQUIRED(200000),
        ERROR(300000);

        private int numVal;

        Error(int numVal) {
            this.numVal = numVal;
        }

        public int getNumVal() {
            return numVal;
        }
    }

    // Message Constants
    public static class Message {
        private Message() {}
        /**
         * Boxed, non-final Integers above the small-value cache, so comparing two of them with ==
         * tests identity and can be false for equal numbers; equals or intValue compares values.
         */
        public static Integer UE_ATTACH = 20001;
        public static Integer UE_DETACH = 20002;
        public static Integer UE_ATTACH_UPDATE = 30001;
        public static Integer UE_DETACH_UPDATE = 30002;
    }
}
