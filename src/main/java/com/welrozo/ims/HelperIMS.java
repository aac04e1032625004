package com.welrozo.ims;

import static com.welrozo.helper.Constants.*;

import com.welrozo.helper.Constants;
import com.welrozo.interfaces.sip.SipProvider;
import com.welrozo.interfaces.sip.SipStack;
import com.welrozo.interfaces.sip.address.Address;
import com.welrozo.interfaces.sip.address.AddressFactory;
import com.welrozo.interfaces.sip.address.SipURI;
import com.welrozo.interfaces.sip.header.CSeqHeader;
import com.welrozo.interfaces.sip.header.CallIdHeader;
import com.welrozo.interfaces.sip.header.ContactHeader;
import com.welrozo.interfaces.sip.header.ContentLengthHeader;
import com.welrozo.interfaces.sip.header.ContentTypeHeader;
import com.welrozo.interfaces.sip.header.FromHeader;
import com.welrozo.interfaces.sip.header.HeaderFactory;
import com.welrozo.interfaces.sip.header.MaxForwardsHeader;
import com.welrozo.interfaces.sip.header.RecordRouteHeader;
import com.welrozo.interfaces.sip.header.RouteHeader;
import com.welrozo.interfaces.sip.header.UserAgentHeader;
import com.welrozo.interfaces.sip.header.ViaHeader;
import com.welrozo.interfaces.sip.message.MessageFactory;
import com.welrozo.interfaces.sip.message.Request;
import com.welrozo.interfaces.sip.message.Response;
import com.welrozo.javax.sip.SipStackImpl;
import com.welrozo.javax.sip.stack.SIPDialog;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

import org.apache.commons.net.util.SubnetUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * A Spring service, a singleton by default, holding the SIP factories, the extension, rlu and
 * gateway lookups, and SIP message helpers.
 */
@Service
public class HelperIMS {

  String className = "HelperIMS";

  private static final Logger logger = LogManager.getLogger(HelperIMS.class);

  private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(MAX_POOL_SIZE);

  // The pool stops with the bean, so its threads do not outlive the application context.
  @PreDestroy
  public void shutdownScheduler() {
    scheduler.shutdownNow();
  }

  private SipProvider sipProvider;
  private String activeHAPhysicalIp;
  private String remoteHAPhysicalIp;

  private AddressFactory addressFactory;
  private HeaderFactory headerFactory;
  private MessageFactory messageFactory;

  private SipStack sipStack;

  public static final ZoneId systemZone = ZoneId.systemDefault(); // my timezone
  /**
   * hh with a gives a 12-hour clock with an AM/PM marker.
   */
  public static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd hh:mm:ss a");

  // ##############################################################################################################

  private ReadWriteLock extensionLock          = new ReentrantReadWriteLock();
  private ReadWriteLock rluLock                = new ReentrantReadWriteLock();
  private ReadWriteLock inboundGatewaylock     = new ReentrantReadWriteLock();

  public ConcurrentHashMap<String, List<String>> extensionMap = new ConcurrentHashMap<>();
  private ConcurrentHashMap<String, List<Object>> rluMap = new ConcurrentHashMap<>();
  private Set<String> rluVirtualIpSet = ConcurrentHashMap.newKeySet();
  private ArrayList<String> inboundGatewayIpList = new ArrayList<>();
  private ConcurrentHashMap<String, SipProvider> sipProviders =  new ConcurrentHashMap<>();

  public HashSet<String> logFilterUserSet = new HashSet<>();
  public HashSet<String> domainSet = new HashSet<>();
  public HashSet<String> validUserAgentSet = new HashSet<>();
  public HashSet<String> blockedUserAgentSet = new HashSet<>();

  /**
   * The default is one day in milliseconds. setNoOfOldDaysCallBack changes it for all instances.
   */
  public static long noOfOldDayCallback = TimeUnit.HOURS.toMillis(24);


  public static AtomicBoolean controlIsHere = new AtomicBoolean(false);
  public static AtomicInteger controlCount = new AtomicInteger(0);

  // ##############################################################################################################

  public static final String IPV4 = "IP4";
  public static final String IPV6 = "IP6";

  public static final String sendLog = "Send";
  public static final String receivedLog = "Received";

  public static final String debugLevel = "debug";
  public static final String infoLevel = "info";
  public static final String warnLevel = "warn";
  public static final String errorLevel = "error";
  public static final String fatalLevel = "fatal";

  public static final String trying = "trying";
  public static final String ringing = "ringing";
  public static final String confirmed = "confirmed";
  public static final String stale = "stale";
  public static final String cancelled = "cancelled";
  public static final String unavailable = "unavailable";
  public static final String declined = "declined";
  public static final String terminated = "terminated";
  public static final String early = "early";

  public static final String unregistered = "Unregistered";
  public static final String registered = "registered";
  public static final String hold = "Hold";
  public static final String available = "Available";
  public static final String call = "Call";
  public static final String talk = "Talk";
  public static final String ring = "Ring";

  public static final String initiator = "initiator";
  public static final String recipient = "recipient";

  public static final String eventPresence = "presence";
  public static final String eventDialog = "dialog";
  public static final String keypressed = "keypressed";
  public static final String on_the_phone = "On The Phone";

  /**
   * early is in neither this set nor DISCONNECTED_STATES.
   */
  public static final Set<String> VALID_ACTIVE_STATES = new HashSet<>(Arrays.asList(trying, ringing, confirmed));

  public static final Set<String> DISCONNECTED_STATES = new HashSet<>(Arrays.asList(stale, cancelled, unavailable, declined, terminated));

  // ##################################################################################################################

  public void addSipProvider(String ipAddress, int port, String transport, SipProvider sipProvider) {
    sipProviders.put(ipAddress+":"+transport, sipProvider);
  }

  /**
   * Replaces the whole extension map under the write lock, so callers that take the read lock
   * never see it between clear and putAll. If the lock is not free within 2 seconds, the old
   * contents stay and the failure is only logged.
   */
  public void setExtensionMap(ConcurrentHashMap<String, List<String>> newExtensionMap) {

    try {
      if (extensionLock.writeLock().tryLock(2, TimeUnit.SECONDS)) {
        try {
          extensionMap.clear();
          extensionMap.putAll(newExtensionMap);
        } catch (Exception e) {
          logger.error("Error while holding lock in setExtensionMap {}", e.getLocalizedMessage(), e);
        } finally {
          extensionLock.writeLock().unlock();
        }
      } else {
        logger.info("Unable to get write lock in setExtensionMap method");
      }
      // This runs whether or not the replace happened, so it can list the old extensions.
      if (extensionMap.size() >= 1) {
        String keys = extensionMap.keySet().stream().collect(Collectors.joining(", "));
        logger.info("Extensions: {}\n", keys);
      } else {
        logger.info("Extensions List is Empty");
      }
    } catch (Exception e) {
      logger.error("Error in setExtensionMap {}", e.getLocalizedMessage(), e);
    }
  }

  public void setRluVirtualIpSet(Set<String> rluVirtualIpSet) {
    try {
      this.rluVirtualIpSet.clear();
      this.rluVirtualIpSet.addAll(rluVirtualIpSet);
    } catch (Exception e) {
      logger.error("Error in loading setRluVirtualIpSet {}", e.getLocalizedMessage(), e);
    }
  }

  /**
   * Same replace-under-lock pattern as setExtensionMap. Each value list must hold the virtual IP
   * at index 0. An empty list throws while logging, after the map is already replaced, and skips
   * the remaining log lines.
   */
  public void setRluMap(ConcurrentHashMap<String, List<Object>> newRluMap) {
    try {
      if (rluLock.writeLock().tryLock(2, TimeUnit.SECONDS)) {
        try {
          rluMap.clear();
          rluMap.putAll(newRluMap);
        } catch (Exception e) {
          logger.error("Error while holding lock in setRluMap {}", e.getLocalizedMessage(), e);
        } finally {
          rluLock.writeLock().unlock();
        }
      } else {
        logger.info("Unable to get write lock in setRluMap method");
      }

      rluMap.forEach((key, value) -> {
        logger.info("Rlu - {} & virtualIp - {}", key, value.get(0));
      });
      logger.info("");
    } catch (Exception e) {
      logger.error("Error in setRluMap {}", e.getLocalizedMessage(), e);
    }
  }

  /**
   * Entries are CIDR subnets later tested by isIpInSubnet. The list is left unchanged if the write
   * lock is not free within 2 seconds.
   */
  public void setInboundGatewayIpwithSubnet(ArrayList<String> inboundGatewayEnableIpList) {

    try {
      if (inboundGatewaylock.writeLock().tryLock(2, TimeUnit.SECONDS)) {
        try {
          inboundGatewayIpList.clear();
          inboundGatewayIpList.addAll(inboundGatewayEnableIpList);
        } catch (Exception e) {
          logger.error("Error while holding lock in setInboundGatewayIpwithSubnet {}", e.getLocalizedMessage(), e);
        } finally {
          inboundGatewaylock.writeLock().unlock();
        }
      } else {
        logger.info("Unable to get write lock in setInboundGatewayIpwithSubnet method");
      }
      logger.info("InboundGatewayIpList are : {}\n", inboundGatewayIpList.toString());
    } catch (Exception e) {
      logger.error("Error in setInboundGatewayIpwithSubnet {}", e.getLocalizedMessage(), e);
    }
  }

  /**
   * Resolves user to rlu name (extension entry index 1), then to virtual IP (rlu entry index 0).
   * Any missing or empty step returns null, as does any exception.
   */
  public String getVirtualIP(String user) { 
    try {

      if (user == null || user.isEmpty()) {
        return null;
      }
      // extensionmap hold (0-status), (1-rlu), (2-deviceType) (3-userType)
      // (4-subType), (5-isSgw)
      // user exist in extensionMap
      if(!extensionMap.containsKey(user)) {
        return null;
      }
      List<String> extensionData = extensionMap.get(user);
      if (extensionData == null || extensionData.size() < 2) {
        return null;
      }
      String rluName = extensionData.get(1);
      if (rluName == null || rluName.length() <= 0) {
        return null;
      }
      // get virtualIP of rlu
      if(!rluMap.containsKey(rluName.trim().toLowerCase())) {
        return null;
      }
      List<Object> rluList = rluMap.get(rluName.trim().toLowerCase());
      if (rluList == null || rluList.isEmpty()) {
        return null;
      }
      // Index 0 of each rlu entry must be a String. Anything else fails this cast and ends in the
      // catch, returning null.
      String virtualIp = (String) rluList.get(0);
      if(virtualIp == null || virtualIp.isEmpty()) {
        return null;
      }
      return virtualIp; 

    } catch (Exception e) {
      logger.error("Error while trying to get VirtualIp of user: {}",user,e.getLocalizedMessage(),e);
    }
    return null;
  }

  /**
   * 
   * @param ipAddress
   * @return if the same method return true that means remote ip is from inbound gateway
   */
  public boolean isFromInboundGatewayIP(String ipAddress) {
    try {
      // Each entry is a CIDR subnet set by setInboundGatewayIpwithSubnet. An empty list means no
      // address is treated as an inbound gateway, and one matching subnet is enough.
      if(inboundGatewayIpList == null || inboundGatewayIpList.isEmpty()) {
        return false;
      }
      return  inboundGatewayIpList.stream().anyMatch(subnet -> isIpInSubnet(subnet, ipAddress));
    
    } catch (Exception ex) {
      logger.error("Error in isFromInboundGatewayIP Method: {} , Error: {}",
              ipAddress,ex.getLocalizedMessage(),ex);
    }
    return false;
  }

  private boolean isIpInSubnet(String subnet, String ipAddress) {
    try {
        SubnetUtils subnetUtils = new SubnetUtils(subnet);
        subnetUtils.setInclusiveHostCount(true); // Include network & broadcast addresses
        return subnetUtils.getInfo().isInRange(ipAddress);
    } catch (Exception e) {
        logger.error("Invalid subnet format: {}", subnet, e);
        return false;
    }
}

  /**
   * True only for a matching ip and user type pair. SIPSERVER_ADDRESS pairs with pa, conference,
   * switchacd, acd or dialplan, and CONFERENCESERVER_ADDRESS pairs with ec. Types compare
   * case-sensitively.
   */
  public boolean checkUserType(String user, String ip) {

    try {

      if (extensionLock.readLock().tryLock(2, TimeUnit.SECONDS)) {
        try {
          try {
            List<String> userList = extensionMap.get(user);
            // An entry shorter than four items throws on get(3) and ends in the catch, returning
            // false. The finally releases the read lock on every return path.
            if (userList == null || userList.isEmpty() || userList.get(3) == null) {
              return false;
            }

            String userType = userList.get(3);

            if (SIPSERVER_ADDRESS.equals(ip) && (userType.equals("pa") || userType.equals("conference") || userType.equals("switchacd") || userType.equals("acd") || userType.equals("dialplan"))) {
              return true;
            } else if (CONFERENCESERVER_ADDRESS.equals(ip) && userType.equals("ec")) {
              return true;
            }
          } catch (Exception ex) {
            logger.error("Error while in Lock in checkUserType Method -: toUser: {} Error: {}", user, ex.getLocalizedMessage(), ex);
          }
        } finally {
          extensionLock.readLock().unlock();
        }
      } else {
        logger.info("Unable to get read lock in checkUserType method");
      }
    } catch (Exception ex) {
      logger.error("Error in checkUserType Method -: toUser: {} Error: {}", user, ex.getLocalizedMessage(), ex);
    }
    return false;
  }

  /**
   * Unlike checkUserType, this compares the user type case-insensitively and reads the map without
   * the extension lock.
   */
  public boolean checkExtensionGivenType(String user, String type) {
    String functionName = "checkExtensionGivenType";

    try {
      if (type == null || user == null || type.isEmpty() || user.isEmpty()) {
        return false;
      }
      List<String> userList = extensionMap.get(user);
      if (userList == null || userList.isEmpty() || userList.get(3) == null) {
        return false;
      }

      String userType = userList.get(3);

      if (!userType.equalsIgnoreCase(type)) {
        return false;
      }

      return true;
    } catch (Exception e) {
      logger.error("Error in {} method for user {}  & type {}", functionName, user, type);
    }

    return false;
  }

  public boolean isVolteVonr(String user) {

    try {
      // This returns before the try, so a timed-out attempt never reaches the unlock in finally.
      // Unlocking a lock not held would throw.
      if (!extensionLock.readLock().tryLock(2, TimeUnit.SECONDS)) {
        return false;
      }
      try {
        try {
          List<String> userList = extensionMap.get(user);
          if (userList == null || userList.isEmpty() || userList.get(4) == null) {
            return false;
          }

          // Lower-casing lets "VoLTE" or "VONR" match.
          String subType = userList.get(4).toLowerCase();

          if ("volte".equals(subType) || "vonr".equals(subType)) {
            return true;
          }

        } catch (Exception ex) {
          logger.error("Error while in Lock in isVolteVonr Method - toUser: {} Error: {}", user, ex.getLocalizedMessage(), ex);
        }
      } finally {
        extensionLock.readLock().unlock();
      }
    } catch (Exception ex) {
      logger.error("Error while in isVolteVonr Method - toUser: {} Error: {}", user, ex.getLocalizedMessage(), ex);
    }

    return false;
  }

  public boolean isSgwUser(String user) {
    try {
      if (extensionLock.readLock().tryLock(2, TimeUnit.SECONDS)) {
        try {
          try {
            List<String> userList = extensionMap.get(user);

            // Index 5 must be exactly the text "true". "TRUE", a missing entry, or failing to get
            // the lock within 2 seconds all give false.
            if (userList == null || userList.isEmpty() || userList.get(5) == null || !userList.get(5).equals("true")) {
              return false;
            }
            return true;
          } catch (Exception ex) {
            logger.error("Error while in lock in isSgwUser Method -: toUser: {} Error: {}", user, ex.getLocalizedMessage(), ex);
          }
        } finally {
          extensionLock.readLock().unlock();
        }
      }
    } catch (Exception ex) {
      logger.error("Error in isSgwUser Method -: toUser: {} Error: {}", user, ex.getLocalizedMessage(), ex);
    }
    return false;
  }

  /**
   * Adds to whatever the set already holds and never clears it, so repeated calls accumulate. List
   * entries are lowercased and trimmed, with empty ones skipped: " Foo, ,Bar" adds "foo" and
   * "bar". The two fixed entries go in as written.
   */
  public void buildUserAgentSet() {
    validUserAgentSet.add(USER_AGENT);
    validUserAgentSet.add("iriscloud");
    if (Constants.USERAGENTLIST == null) {
      return;
    }
    String[] validUserAgentArray = Constants.USERAGENTLIST.toLowerCase().split(",");

    for (String userAgent : validUserAgentArray) {
      userAgent = userAgent.trim();
      if (!userAgent.isEmpty()) {
        validUserAgentSet.add(userAgent.trim());
      }
    }
  }

  public void loadDomainSet() {

    try {
      domainSet.add("127.0.0.1");
      if (Constants.DOMAINNAMELIST == null || Constants.DOMAINNAMELIST.isEmpty()) {
        return;
      }
      String[] domainArray = Constants.DOMAINNAMELIST.toLowerCase().split(",");

      for (String domain : domainArray) {
        domainSet.add(domain.trim());
      }
    } catch (Exception e) {
      logger.error("Error while loading DomainList in loadDomainList {}", e);
    }
  }

  /**
   * containsKey on a ConcurrentHashMap throws for a null user, and the catch turns that into
   * false.
   */
  public boolean isUserInMySystem(String user) {
    try {
      if(!extensionMap.containsKey(user)) {
        return false;
      }
      return true;
    }catch(Exception e) {
      logger.error("Error while checking user:{} from extensionMap in helperIMS {} ", user, e);
    }
    return false;
  }

  /**
   * With an address factory, the text from the first '<' is parsed and its fs_path parameter
   * dropped. A contact without '<' makes substring(-1) throw, and the result is null.
   */
  public String extractSipURIfromContact(String contact) {
    try {
      if (contact == null || contact.length() <= 0) {
        logger.info("In extractSipURIfromContact method contact is null. Returning null.");
        return null;
      }

      if (addressFactory != null) {

        int idx = contact.indexOf('<');
        String stringAddress = contact.substring(idx).trim();
        Address address = addressFactory.createAddress(stringAddress);
        SipURI sipURI = (SipURI) address.getURI();
        sipURI.removeParameter("fs_path");
        return sipURI.toString();
      } else {

        int idx1 = contact.indexOf("sip");
        if (idx1 == -1) {
          return null;
        }
        String updatedContact = contact.substring(idx1);
        int idx2 = updatedContact.indexOf(';');
        if (idx2 != -1) {
          updatedContact = updatedContact.substring(0, idx2);
        }
        int lastidx = updatedContact.lastIndexOf('>');
        if (lastidx != -1) {
          updatedContact = updatedContact.substring(0, lastidx);
        }
        return updatedContact;
      }
    } catch (Exception e) {
      logger.error("Error in extractSipURIfromContact method {}.Returning null. - > \n{}", contact, e);
    }
    return null;

  }

  public String getNextHop(Request request) {

    try {
      if (request == null) {
        return null;
      }

      // Look for the Route header first
      RouteHeader routeHeader = (RouteHeader) request.getHeader(RouteHeader.NAME);
      if (routeHeader != null) {
        SipURI routeUri = (SipURI) routeHeader.getAddress().getURI();
        String ip = routeUri.getHost();
        int port = routeUri.getPort();
        if (port <= 0) {
          port = 5060;
        }
        return ip + ":" + port;
      } else {
        SipURI requestUri = (SipURI) request.getRequestURI();
        String ip = requestUri.getHost();
        int port = requestUri.getPort();
        if (port <= 0) {
          port = 5060;
        }
        return ip + ":" + port;
      }
    } catch (Exception e) {
      logger.error("Error while finding nextHop in getNextHop method for this request \n{}. \nError is {}", request, e.getLocalizedMessage());
    }
    return "";
  }

  /**
   * An empty filter set means every user is logged, and a null user always passes. Logs with null
   * users, such as hitFsCommand's, are therefore never filtered.
   */
  public boolean isValidLogUser(String user) {
    try {
      if (this.logFilterUserSet.isEmpty() || user == null || logFilterUserSet.contains(user)) {
        return true;
      }
    } catch (Exception e) {
      logger.error("Error while finding valid Log user from logfilterUserSet for {}- > {} \n{}", user, e.getLocalizedMessage(), e);
    }

    return false;
  }

  /**
   * The returned sets are copies, so changing them does not touch the filter.
   */
  public HashSet<String> setLogFilterForUser(String user) {
    logFilterUserSet.add(user);
    return new HashSet<>(logFilterUserSet);
  }

  public HashSet<String> getLogFilterUserSet() {
    return new HashSet<>(logFilterUserSet);
  }

  public HashSet<String> removeLogFilterForUser(String user, boolean isRemoveAll) {
    if (isRemoveAll) {
      logFilterUserSet.clear();
    } else {
      logFilterUserSet.remove(user);
    }
    return new HashSet<>(logFilterUserSet);
  }

  public HashSet<String> addBlockUserAgentForUser(String user) {
    blockedUserAgentSet.add(user);
    return new HashSet<>(blockedUserAgentSet);
  }

  public HashSet<String> removeBlockUserAgentForUser(String user, boolean isRemoveAll) {
    if (isRemoveAll) {
      blockedUserAgentSet.clear();
    } else {
      blockedUserAgentSet.remove(user);
    }
    return new HashSet<>(blockedUserAgentSet);
  }

  public HashSet<String> getBlockedUserAgentSet() {
    return new HashSet<>(blockedUserAgentSet);
  }

  /**
   * Any unit other than MILLISECONDS is read as seconds. The zone is the JVM default, and the
   * 12-hour pattern prints 13:05 as "01:05:00 PM".
   */
  public String getISTfromEpoch(Long epoch, TimeUnit timeUnit) {
    if (timeUnit.equals(TimeUnit.MILLISECONDS)) {
      return Instant.ofEpochMilli(epoch).atZone(systemZone).toLocalDateTime().format(dateTimeFormatter);
    } else {
      return Instant.ofEpochSecond(epoch).atZone(systemZone).toLocalDateTime().format(dateTimeFormatter);
    }
  }

  public void printRequestLog(String className, String functionName, String sendOrReceive, Request request, String remoteIpPort, String fromUser, String toUser) {
    if (isValidLogUser(fromUser) || isValidLogUser(toUser)) {
      if (sendOrReceive.equals(receivedLog)) {
        logger.info("In {}[{}] {} {} request from : {}, callId : {}\n{} ", className, functionName, receivedLog, request.getMethod(), remoteIpPort, ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId(), request);
      } else {
        // For sent requests, the caller's remoteIpPort is replaced by the computed next hop.
        remoteIpPort = getNextHop(request);
        logger.info("In {}[{}] {} {} request to : {}, callId : {}\n{} ", className, functionName, sendLog, request.getMethod(), remoteIpPort, ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId(), request);
      }
    }
  }

  public void printResponseLog(String className, String functionName, String sendOrReceive, Response response, String remoteIpPort, String fromUser, String toUser) {
    if (isValidLogUser(fromUser) || isValidLogUser(toUser)) {
      if (sendOrReceive.equals(receivedLog)) {
        logger.info("In {}[{}] {} {}->{} response from : {}, callId : {}\n{} ", className, functionName, receivedLog, response.getStatusCode(), ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod(), remoteIpPort, ((CallIdHeader) response.getHeader(CallIdHeader.NAME)).getCallId(), response);
      } else {
        logger.info("In {}[{}] {} {} {} -> {} response for callId : {}\n{} ", className, functionName, sendLog, response.getStatusCode(), response.getReasonPhrase(), ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod(), ((CallIdHeader) response.getHeader(CallIdHeader.NAME)).getCallId(), response);
      }
    }
  }

  /**
   * An unrecognised level falls back to info.
   */
  public void printCustomLogs(String className, String functionName, String logLevel, String fromUser, String toUser, String texttoPrint) {
    if (isValidLogUser(fromUser) || isValidLogUser(toUser)) {
      if (logLevel.equals(infoLevel)) {
        logger.info("{}[{}] {}", className, functionName, texttoPrint);
      } else if (logLevel.equals(debugLevel)) {
        logger.debug("{}[{}] {}", className, functionName, texttoPrint);
      } else if (logLevel.equals(warnLevel)) {
        logger.warn("{}[{}] {}", className, functionName, texttoPrint);
      } else if (logLevel.equals(errorLevel)) {
        logger.error("{}[{}] {}", className, functionName, texttoPrint);
      } else if (logLevel.equals(fatalLevel)) {
        logger.fatal("{}[{}] {}", className, functionName, texttoPrint);
      } else {
        logger.info("{}[{}] {}", className, functionName, texttoPrint);
      }
    }
  }

  public void addRecordRouteHeader(Request request, String listeningIp, int listeningPort, String listeningTransport, String receivedFromMethod, String fromUser, String toUser) {
    String functionName = "addRecordRouteHeader";

    try {

      if (request == null || listeningIp == null || listeningPort <= 0 || listeningTransport == null || listeningIp.length() <= 0 || listeningTransport.length() <= 0) {
        printCustomLogs(className, functionName, infoLevel, fromUser, toUser, "Null/Empty in  ReceivedFromMethod : " + receivedFromMethod + " ListeningIpPort : " + listeningIp + ":" + listeningPort + " Listening Transport : " + listeningTransport + " Request : \n" + request);
        return;
      }

      // check already exists recordRoute header or not

      RecordRouteHeader recordRouteHeader = (RecordRouteHeader) request.getHeader(RecordRouteHeader.NAME);

      if (recordRouteHeader == null) {
        SipURI forwardURI = getAddressFactory().createSipURI(null, listeningIp);
        forwardURI.setPort(listeningPort);
        forwardURI.setTransportParam(listeningTransport);
        forwardURI.setLrParam();
        Address address = getAddressFactory().createAddress(forwardURI);
        recordRouteHeader = getHeaderFactory().createRecordRouteHeader(address);
        request.addFirst(recordRouteHeader);

      } else if (!isMatchingRecordRoute(recordRouteHeader, listeningTransport)) {
        SipURI forwardURI = getAddressFactory().createSipURI(null, listeningIp);
        forwardURI.setPort(listeningPort);
        forwardURI.setTransportParam(listeningTransport);
        forwardURI.setLrParam();
        Address address = getAddressFactory().createAddress(forwardURI);
        RecordRouteHeader recordRouteHeader2 = getHeaderFactory().createRecordRouteHeader(address);
        request.addFirst(recordRouteHeader2);
      }

    } catch (Exception e) {
      logger.error("Error in addRecordRouteHeader Method received from {} ->{} in \n{}", receivedFromMethod, e.getMessage(), request, e);
    }
  }

  /**
   * Only the topmost Record-Route is examined. It counts as this server's when it names
   * LISTEN_IP_ADDRESS or PUBLIC_IP_ADDRESS with the listening port of the given transport, or any
   * domainSet host whatever its port.
   */
  public boolean isMatchingRecordRoute(RecordRouteHeader recordRouteHeader, String transport) {
    String functionName = "isMatchingRecordRoute";

    if (recordRouteHeader == null) {
      return false;
    }
    SipURI uri = (SipURI) recordRouteHeader.getAddress().getURI();
    if (uri.getPort() <= 0) {
      uri.setPort(5060);
    }
    String recordRouteIPAddress = uri.getHost() + ":" + uri.getPort();
    int listeningPort = getPortAccordingToTransport(transport, "listeningPort");

    if (!(recordRouteIPAddress.equalsIgnoreCase(LISTEN_IP_ADDRESS + ":" + listeningPort)) && !(recordRouteIPAddress.equalsIgnoreCase(PUBLIC_IP_ADDRESS + ":" + listeningPort)) && !(domainSet.contains(uri.getHost().toLowerCase()))) {
      return false;
    }
    return true;
  }

  /**
   * Strips the leading Route headers that name this server, so the request moves on to the first
   * foreign hop. It stops at the first Route that does not match and leaves that one and every
   * later Route in place.
   */
  public Request removeRouteHeaders(Request request, String receivedFromMethod) {
    String functionName = "removeRouteHeaders";

    try {
      // The transport of the topmost Via decides which listening port a Route must carry to count
      // as this server's. A request without a Via throws here and is returned untouched.
      String viaHeaderTransport = ((ViaHeader) request.getHeader(ViaHeader.NAME)).getTransport().toUpperCase();
      for (ListIterator<?> listIterator = (request.getHeaders(RouteHeader.NAME)); listIterator.hasNext();) {
        RouteHeader routeHeader = (RouteHeader) listIterator.next();
        if (!isMatchingRoute(routeHeader, viaHeaderTransport)) {
          return request;
        } else {
          request.removeFirst(RouteHeader.NAME);
        }
        // The iterator is fetched again after each removeFirst, because the one taken before the
        // removal still reflects the old header list.
        listIterator = (request.getHeaders(RouteHeader.NAME));
      }
    } catch (Exception e) {
      logger.error("Error in removeRouteHeaders Method received from {}", receivedFromMethod, e.getMessage(), e);
    }
    return request;
  }

  /**
   * Same test as isMatchingRecordRoute. In SUBSCRIBER-SERVER mode a Route equal to
   * FORWARDING_IP_ADDRESS_WITH_PORT also counts as this server's.
   */
  public boolean isMatchingRoute(RouteHeader route, String transport) {
    String functionName = "isMatchingRoute";

    if (route == null) {
      return false;
    }
    SipURI uri = (SipURI) route.getAddress().getURI();
    // As with Record-Route, the missing port is set on the live Route URI, not on a copy.
    if (uri.getPort() <= 0) {
      uri.setPort(5060);
    }
    String routeIPAddress = uri.getHost() + ":" + uri.getPort();
    int listeningPort = getPortAccordingToTransport(transport, "listeningPort");

    if (!(routeIPAddress.equalsIgnoreCase(LISTEN_IP_ADDRESS + ":" + listeningPort)) && !(routeIPAddress.equalsIgnoreCase(PUBLIC_IP_ADDRESS + ":" + listeningPort)) && !(domainSet.contains(uri.getHost().toLowerCase())) && !(IMS_MODE.equals("SUBSCRIBER-SERVER") && routeIPAddress.equalsIgnoreCase(FORWARDING_IP_ADDRESS_WITH_PORT))) {
      return false;
    }
    return true;
  }

  /**
   * transport must not be null. Anything other than TLS or TCP gets the UDP port of the requested
   * family. An unknown type gives LISTEN_UDP_PORT.
   */
  public int getPortAccordingToTransport(String transport, String type) {
    String functionName = "getPortAccordingToTransport";

    transport = transport.toUpperCase();

    if (type.equals("listeningPort")) {

      int port = LISTEN_UDP_PORT;
      switch (transport) {

        case "TLS":
          port = LISTEN_TLS_PORT;
          break;

        case "TCP":
          port = LISTEN_TCP_PORT;
          break;

        default:
          port = LISTEN_UDP_PORT;
          break;
      }
      return port;

    } else if (type.equals("sipRegistrarPort")) {

      int port = SIPREGISTRAR_PORT;

      switch (transport) {

        case "TLS":
          port = SIPREGISTRAR_TLSPORT;
          break;

        case "TCP":
          port = SIPREGISTRAR_TCPPORT;
          break;

        default:
          port = SIPREGISTRAR_PORT;
          break;
      }
      return port;
    }

    return LISTEN_UDP_PORT;
  }

  /**
   * setHeader replaces any User-Agent already present. With an empty USER_AGENT, the request is
   * returned as received.
   */
  public Request setUserAgentHeaderRequest(Request request, String calleeMethod) {

    try {
      // in Imsv2, a REGISTER that already carries a User-Agent header is left unchanged
      if (IMS_MODE.equalsIgnoreCase("IMSV2-SERVER") && request.getMethod().equalsIgnoreCase("REGISTER") && request.getHeader("User-Agent") != null) return request;

      UserAgentHeader userAgentHeader = null;

      if (!USER_AGENT.isEmpty()) {
        List<String> productList = new ArrayList<>();
        productList.add(USER_AGENT);
        userAgentHeader = headerFactory.createUserAgentHeader(productList);
        request.setHeader(userAgentHeader);
      }
    } catch (Exception e) {
      logger.error("from {} Error in setUserAgentHeaderRequest Method: {} Error: {}", calleeMethod, request.getMethod(), e.getMessage());
    }
    return request;
  }

  public Response setUserAgentHeaderResponse(Response response, String calleeMethod) {
    String functionName = "setUserAgentHeaderResponse";

    try {

      if (!USER_AGENT.isEmpty()) {
        List<String> productList = new ArrayList<>();
        productList.add(USER_AGENT);
        UserAgentHeader userAgentHeader = headerFactory.createUserAgentHeader(productList);
        response.setHeader(userAgentHeader);
      }

    } catch (Exception e) {
      logger.error("from {} Error in setUserAgentHeaderResponse Method: {} Error: {}", calleeMethod, response.getStatusCode(), e.getMessage());
    }
    return response;
  }

  /**
   * A request without Max-Forwards starts at 70 and leaves with 69. If the decrement throws,
   * setHeader is skipped and the request goes back as it came.
   */
  public Request handleMaxForwardheader(Request request, String method) {
    String functionName = "handleMaxForwardHeader";

    try {

      MaxForwardsHeader maxForwardsHeader = (MaxForwardsHeader) request.getHeader(MaxForwardsHeader.NAME);

      if (maxForwardsHeader == null) {
        maxForwardsHeader = headerFactory.createMaxForwardsHeader(70);
      }

      maxForwardsHeader.decrementMaxForwards(); // value will decrease by 1

      request.setHeader(maxForwardsHeader);

    } catch (Exception e) {
      logger.error(" Error while trying to decrease maxForward in handleMaxForwardheader Method: {} -> {}", method, e.getLocalizedMessage(), e);
    }
    return request;
  }

  /**
   * Sets received on the topmost Via only. A request without a Via is logged and returned
   * unchanged.
   */
  public Request addReceivedParamInViaHeader(Request request, String method, String proxyIP) {
    String functionName = "addReceiveParamInViaHeader";

    try {

      ViaHeader viaHeader = (ViaHeader) request.getHeader(ViaHeader.NAME);

      viaHeader.setReceived(proxyIP);

    } catch (Exception e) {
      logger.error(" Error while trying to add received param in Via Header in addReceivedParamInViaHeader Method: {} -> {}", method, e.getLocalizedMessage(), e);
    }
    return request;
  }

  /**
   * Returns true when the request appears to come from this server itself. That is when the sender
   * equals one of the listening addresses, or the topmost Via names LISTEN_IP_ADDRESS or a
   * domainSet host with the listening port of the Via transport. remoteIpPort must not be null.
   */
  public boolean checkLoopInRequest(Request request, String remoteIpPort, String callId, String method, String fromUser, String toUser) {
    String functionName = "CheckLoopInRequest";
    printCustomLogs(className, functionName, debugLevel, fromUser, toUser, receivedLog + ": " + method + " callid: " + callId);
    if (remoteIpPort.equalsIgnoreCase(LISTENING_UDPADDRESS) || remoteIpPort.equalsIgnoreCase(LISTENING_TCPADDRESS) || remoteIpPort.equalsIgnoreCase(LISTENING_TLSADDRESS)) {
      printCustomLogs(className, functionName, infoLevel, fromUser, toUser, "Returning TRUE for: " + method + " callid: " + callId);
      return true;
    } else {
      ViaHeader viaHeader = (ViaHeader) request.getHeader(ViaHeader.NAME);

      String transport = viaHeader.getTransport() != null ? viaHeader.getTransport() : "UDP";
      int listeningPort = getPortAccordingToTransport(transport, "listeningPort");
      int viaPort = viaHeader.getPort() <= 0 ? 5060 : viaHeader.getPort();
      if ((viaHeader.getHost() + ":" + viaPort).equals(LISTEN_IP_ADDRESS + ":" + listeningPort) || (domainSet.contains(viaHeader.getHost()) && viaPort == listeningPort)) {
        printCustomLogs(className, functionName, infoLevel, fromUser, toUser, "Returning TRUE for: " + method + " callid: " + callId);
        return true;
      }
    }

    return false;
  }

  /**
   * True when the remote IP is the registrar, SIP server, conferencing server or public address,
   * or any domainSet host.
   */
  public boolean isFromRegistrar(String remoteIP, int remotePort) {
    if (remoteIP.equals(SIPREGISTRAR_IP) || remoteIP.equals(SIPSERVER_IP) || remoteIP.equals(CONFERENCING_SERVER_IP) || remoteIP.equals(PUBLIC_IP_ADDRESS) || domainSet.contains(remoteIP)) {
      return true;
    }
    return false;
  }

  // Note- Contact can be null
  public void handleContactForNAT(Request request, Response response, String proxyIP, int proxyPort, String type, boolean updateExisting) {
    // For requests, a missing or wildcard Contact is replaced by one with the From user at
    // proxyIP:proxyPort. An existing one is rewritten only when updateExisting is set. For
    // responses, the Contact is always pointed at proxyIP:proxyPort, and a created one has no user
    // part. The transport parameter comes from the topmost Via in upper case.
    String functionName = "handleContactForNAT";

    if (type.equals("request") && request != null) {

      try {
        String viaHeaderTransport = ((ViaHeader) request.getHeader(ViaHeader.NAME)).getTransport().toUpperCase();
        String fromUser = ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
        ContactHeader contactHeader = (ContactHeader) request.getHeader(ContactHeader.NAME);
        if (contactHeader == null) {
          SipURI contactUri = addressFactory.createSipURI(fromUser, proxyIP);
          contactUri.setPort(proxyPort);
          contactUri.setTransportParam(viaHeaderTransport);
          Address contactAddress = addressFactory.createAddress(contactUri);
          contactHeader = headerFactory.createContactHeader(contactAddress);
          request.addHeader(contactHeader);
        } else {
          if (contactHeader.getAddress().isWildcard()) {
            SipURI contactUri = addressFactory.createSipURI(fromUser, proxyIP);
            contactUri.setPort(proxyPort);
            contactUri.setTransportParam(viaHeaderTransport);
            Address contactAddress = addressFactory.createAddress(contactUri);

            contactHeader = headerFactory.createContactHeader(contactAddress);
          } else {
            if (updateExisting) {
              SipURI contactUri = (SipURI) contactHeader.getAddress().getURI();
              contactUri.setHost(proxyIP);
              contactUri.setPort(proxyPort);
              contactUri.setTransportParam(viaHeaderTransport);
            }
          }
          request.setHeader(contactHeader);
        }

      } catch (Exception e) {
        logger.error("Error while changing contact in request in handleContactForNAT method for request {},{}", request, e);
      }

    } else if (type.equals("response") && response != null) {
      try {
        String viaHeaderTransport = ((ViaHeader) response.getHeader(ViaHeader.NAME)).getTransport().toUpperCase();
        ContactHeader contactHeader = (ContactHeader) response.getHeader(ContactHeader.NAME);

        if (contactHeader == null) {
          SipURI contactUri = addressFactory.createSipURI(null, proxyIP);
          contactUri.setPort(proxyPort);
          contactUri.setTransportParam(viaHeaderTransport);
          Address contactAddress = addressFactory.createAddress(contactUri);
          contactHeader = headerFactory.createContactHeader(contactAddress);
          response.addHeader(contactHeader);
        } else {
          if (contactHeader.getAddress().isWildcard()) {
            SipURI contactUri = addressFactory.createSipURI(null, proxyIP);
            contactUri.setPort(proxyPort);
            contactUri.setTransportParam(viaHeaderTransport);
            Address contactAddress = addressFactory.createAddress(contactUri);
            contactHeader = headerFactory.createContactHeader(contactAddress);

          } else {
            SipURI contactUri = (SipURI) contactHeader.getAddress().getURI();
            contactUri.setHost(proxyIP);
            contactUri.setPort(proxyPort);
            contactUri.setTransportParam(viaHeaderTransport);
          }
          response.setHeader(contactHeader);
        }
      } catch (Exception e) {
        logger.error("Error while changing contact in response in handleContactForNAT method for response {}, {}", response, e);
      }
    }

  }

  /**
   * Rewrites every o= and c= line of the body, session and media level alike, to ipVersion and
   * newIp. A message without a Content-Length header, or with length 0, is left unchanged.
   */
  public void modifySDP(Request request, Response response, String type, String ipVersion, String newIp) {
    String functionName = "modifySDP";

    if (type.equals("request") && request != null) {
      try {
        // request content length
        ContentLengthHeader contentLengthHeader = (ContentLengthHeader) request.getHeader(ContentLengthHeader.NAME);
        // default contentType header is set sdp if it is null
        ContentTypeHeader contentTypeHeader = (ContentTypeHeader) request.getHeader(ContentTypeHeader.NAME);
        if (contentTypeHeader == null) {
          contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
        }
        // check whether the length of content is greater than zero or not
        // if there is no content length header in request then the length will also be null
        if (contentLengthHeader != null) {
          int contentLength = contentLengthHeader.getContentLength();
          if (contentLength > 0) {
            byte[] content = request.getRawContent();
            if (content != null) {
              String sdpContent = new String(content);
              // Replace the o= and c= lines to reflect the new IP version and address;
              sdpContent = sdpContent.replaceAll("o=(\\S+) (\\S+) (\\S+) IN \\S+ \\S+", "o=$1 $2 $3 IN " + ipVersion + " " + newIp);
              sdpContent = sdpContent.replaceAll("c=IN \\S+ \\S+", "c=IN " + ipVersion + " " + newIp);
              request.setContent(sdpContent, contentTypeHeader);
              // Content-Length is recomputed because the new address text can be longer or shorter
              // than the old one.
              ContentLengthHeader newContentLengthHeader = headerFactory.createContentLengthHeader(sdpContent.length());
              request.setHeader(newContentLengthHeader);
            }
          }
        }
      } catch (Exception e) {
        logger.error("Error while changing sdp in request in modifySDP method for request {},{}", request, e);
      }
    } else if (type.equals("response") && response != null) {
      try {
        // response content length
        ContentLengthHeader contentLengthHeader = (ContentLengthHeader) response.getHeader(ContentLengthHeader.NAME);
        // default contentType header is set sdp if it is null
        ContentTypeHeader contentTypeHeader = (ContentTypeHeader) response.getHeader(ContentTypeHeader.NAME);
        if (contentTypeHeader == null) {
          contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
        }
        // check whether the length of content is greater than zero or not
        // if there is no content length header in response then the length will also be null
        if (contentLengthHeader != null) {
          int contentLength = contentLengthHeader.getContentLength();
          if (contentLength > 0) {
            byte[] content = response.getRawContent();
            if (content != null) {
              String sdpContent = new String(content);
              // Replace the o= and c= lines to reflect the new IP version and address;
              sdpContent = sdpContent.replaceAll("o=(\\S+) (\\S+) (\\S+) IN \\S+ \\S+", "o=$1 $2 $3 IN " + ipVersion + " " + newIp);
              sdpContent = sdpContent.replaceAll("c=IN \\S+ \\S+", "c=IN " + ipVersion + " " + newIp);
              response.setContent(sdpContent, contentTypeHeader);
              ContentLengthHeader newContentLengthHeader = headerFactory.createContentLengthHeader(sdpContent.length());
              response.setHeader(newContentLengthHeader);
            }
          }
        }
      } catch (Exception e) {
        logger.error("Error while changing sdp in response in modifySDP method for response {},{}", response, e);
      }
    }
  }

  /**
   * The body is lowercased before the search, so contentToCheck must be lowercase to match. A
   * missing Content-Length or a length of 0 gives false.
   */
  public boolean isContentInSDP(Request request, String contentToCheck) {
    String functionName = "isContentInSDP";
    try {
      // request content length
      ContentLengthHeader contentLengthHeader = (ContentLengthHeader) request.getHeader(ContentLengthHeader.NAME);
      // a sipfrag contentType header is added if it is null
      ContentTypeHeader contentTypeHeader = (ContentTypeHeader) request.getHeader(ContentTypeHeader.NAME);
      if (contentTypeHeader == null) {
        contentTypeHeader = headerFactory.createContentTypeHeader("message", "sipfrag;version=2.0");
        request.addHeader(contentTypeHeader);
      }
      // check whether the length of content is greater than zero or not
      // if there is no content length header in request then the length will also be null

      if (contentLengthHeader == null) {
        return false;
      } else {
        int contentLength = contentLengthHeader.getContentLength();
        if (contentLength <= 0) {
          return false;
        }
      }
      byte[] content = request.getRawContent();
      if (content == null) {
        return false;
      } else {
        String sdpContent = new String(content);
        sdpContent = sdpContent.toLowerCase();
        if (!sdpContent.contains(contentToCheck)) {
          return false;
        }
      }
    } catch (Exception e) {
      logger.error("Error while checking content in sdp in isContentInSDP method for request {},{}", request, e);
      return false;
    }
    return true;
  }

  /**
   * Runs 10 seconds after the call on the shared scheduler, and never in SUBSCRIBER-SERVER mode.
   * Without both tags, every dialog in the stack whose Call-ID matches is deleted.
   */
  public void deleteSipStackDialog(String callId, String fromTag, String toTag) {
    String functionName = "deleteSipStackDialog";
    if (IMS_MODE.equals("SUBSCRIBER-SERVER")) {
      return;
    }
    scheduler.schedule(() -> {
      SipStackImpl sipStackImpl = (SipStackImpl) getSipStack();

      if (fromTag == null || toTag == null || fromTag.isEmpty() || toTag.isEmpty()) {
        sipStackImpl.getDialogs().forEach(dialog -> {
          if (dialog.getCallId().getCallId().equals(callId)) {
            printCustomLogs(className, functionName, infoLevel, ((SipURI) dialog.getLocalParty().getURI()).getUser(), ((SipURI) dialog.getRemoteParty().getURI()).getUser(), "Forcefully deleted dialog from sipStack dialogId: " + dialog.getDialogId());
            dialog.delete();
          }
        });
        return;
      }

      // Both tag orders are tried, so the dialog is found whichever tag the stack put first. For
      // Call-ID "abc", from tag "f1" and to tag "t2", the ids are "abc:f1:t2" and "abc:t2:f1".
      String dialogId1 = callId + ":" + fromTag + ":" + toTag;
      String dialogId2 = callId + ":" + toTag + ":" + fromTag;
      if (sipStackImpl != null) {
        SIPDialog sipDialog1 = (SIPDialog) sipStackImpl.getDialog(dialogId1);
        SIPDialog sipDialog2 = (SIPDialog) sipStackImpl.getDialog(dialogId2);
        if (sipDialog1 != null) {
          printCustomLogs(className, functionName, infoLevel, ((SipURI) sipDialog1.getLocalParty().getURI()).getUser(), ((SipURI) sipDialog1.getRemoteParty().getURI()).getUser(), "Forcefully deleted dialog from sipStack dialogId: " + sipDialog1.getDialogId());
          sipDialog1.delete();
        }
        if (sipDialog2 != null) {
          printCustomLogs(className, functionName, infoLevel, ((SipURI) sipDialog2.getLocalParty().getURI()).getUser(), ((SipURI) sipDialog2.getRemoteParty().getURI()).getUser(), "Forcefully deleted dialog from sipStack dialogId: " + sipDialog2.getDialogId());
          sipDialog2.delete();
        }
      }
    }, 10, TimeUnit.SECONDS);
  }

  /**
   * Values below 1 become 1. For 3 days: 24 × 3 = 72 hours = 259,200,000 ms. The field is static,
   * so the value is shared by every instance.
   */
  public void setNoOfOldDaysCallBack(int noOfDays) {
    if (noOfDays < 1) {
      noOfDays = 1;
    }
    noOfOldDayCallback = TimeUnit.HOURS.toMillis(24 * noOfDays);
  }

  /**
   * trying, early and ringing all become "Call", confirmed becomes "Talk", "Hold" stays "Hold",
   * and any other state becomes "Available". A null state throws from the switch.
   */
  public String toBlfPresenceState(String state) {
    String presenceState = available;
    switch (state) {
      case trying:
        presenceState = call;
        break;
      case early:
        presenceState = call;
        break;
      case ringing:
        presenceState = call;
        break;
      case confirmed:
        presenceState = talk; // Busy
        break;
      // The label is the capitalised "Hold" presence constant, not a dialog state, so only that
      // exact text is kept as hold.
      case hold:
        presenceState = hold;
        break;
      default:
        presenceState = available;
        break;
    }
    return presenceState;
  }

  /**
   * Pre-answer states become early and confirmed stays. Everything else, hold included, becomes
   * "terminated". A null state throws from the switch.
   */
  public String toBlfDialogState(String state) {
    String dialogState = "terminated";
    switch (state) {
      case trying:
        dialogState = early;
        break;
      case early:
        dialogState = early;
        break;
      case ringing:
        dialogState = early;
        break;
      case confirmed:
        dialogState = confirmed; // Busy
        break;
      default:
        dialogState = "terminated";
        break;
    }
    return dialogState;
  }

  /**
   * Maps presence text back to a dialog state by case-sensitive substring. "Hold" or "Talk" gives
   * confirmed, else "Call" or "Ring" gives early, and anything else terminated. Hold and Talk are
   * checked first, so text with both "Talk" and "Call" is confirmed. "On The Phone" and
   * "Available" both give terminated.
   */
  public String presenceToDialogEventCallState(String callState) {
    if (callState.contains(hold) || callState.contains(talk)) {
      callState = confirmed;
    } else if (callState.contains(call) || callState.contains(ring)) {
      callState = early;
    } else {
      callState = "terminated";
    }
    return callState;
  }

  /**
   * Returns "alert-internal" when the request, the name or a matching header is missing. The name
   * is matched as a case-sensitive substring of the whole header line, and the first match wins.
   */
  public String getUnrecognizedHeaderValue(Request request, String headerName, String callingMethod) {
    String functionName = "getUnrecognizedHeaderValue";
    String headerValue = "alert-internal";

    try {
      if (request == null || headerName == null || headerName.isEmpty()) {
        return headerValue;
      }

      ListIterator<String> unrecognizedHeaderList = request.getUnrecognizedHeaders();

      while (unrecognizedHeaderList.hasNext()) {
        String header = unrecognizedHeaderList.next();
        if (header != null && !header.isEmpty() && header.contains(headerName)) {
          // Takes the text between the first and second ':', so "X-Mode: auto" gives "auto". A
          // matching line with no ':' throws here, and the default is returned.
          headerValue = header.split(":", -1)[1].trim();
          break;
        }
      }
    } catch (Exception e) {
      logger.error("Error in {} method \n {}", functionName, e);
    }

    return headerValue;
  }

  /**
   * MASTER_HOSTNAME is set only on a 2xx reply with a body. RestTemplate throws on 4xx and 5xx;
   * the catch handles it and the previous value stays.
   */
  public void fetchAndSetMasterHostname() {
    try {
      String masterHostnameApiUrl = "http://" + LISTEN_IP_ADDRESS + "/hostname";

      RestTemplate restTemplate = new RestTemplate();
      ResponseEntity<String> response = restTemplate.getForEntity(masterHostnameApiUrl, String.class);

      if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
        MASTER_HOSTNAME = response.getBody().trim();
      }
    } catch (Exception e) {
      logger.warn("Exception while fetching Master hostname from API");
    }
  }

  public void hitFsCommand(String cmd) {
    String functionName = "hitFsCommand";
    try {
      // The command goes to fs_cli as one argument with no shell, so its spaces are not split. The
      // call blocks until the process exits.
      String[] fsCliCommand = { "fs_cli", "-x", cmd };
      Process p = Runtime.getRuntime().exec(fsCliCommand);
      printCustomLogs(className, functionName, infoLevel, null, null, "Executed fs command : " + cmd);
      p.waitFor();
    } catch (IOException | InterruptedException e) {
      logger.error("Error in {} method \n {}", functionName, e);
    }
  }

  /**
   * Unknown types default to BLIND_TRANSFER; only null gives null.
   */
  public String mapTransferType(String type) {
    if (type == null) {
      logger.info("found refer type as null after refer , returning null value");
      return null;
    }
    switch (type) {
      case "blind_transfer":
        return "BLIND_TRANSFER";
      case "attended_transfer":
        return "ATTENDED_TRANSFER";
      case "semiAttended_transfer":
        return "ATTENDED_TRANSFER_WHILE_RING";
      default:
        return "BLIND_TRANSFER";
    }
  }

  public String getClassName() {
    return this.className;
  }

  public ScheduledExecutorService getScheduler() {
    return this.scheduler;
  }

  public SipProvider getSipProvider() {
    return this.sipProvider;
  }

  public String getActiveHAPhysicalIp() {
    return this.activeHAPhysicalIp;
  }

  public String getRemoteHAPhysicalIp() {
    return this.remoteHAPhysicalIp;
  }

  public AddressFactory getAddressFactory() {
    return this.addressFactory;
  }

  public HeaderFactory getHeaderFactory() {
    return this.headerFactory;
  }

  public MessageFactory getMessageFactory() {
    return this.messageFactory;
  }

  public SipStack getSipStack() {
    return this.sipStack;
  }

  public ReadWriteLock getExtensionLock() {
    return this.extensionLock;
  }

  public ReadWriteLock getRluLock() {
    return this.rluLock;
  }

  public ReadWriteLock getInboundGatewaylock() {
    return this.inboundGatewaylock;
  }

  /**
   * These getters hand out the live collections, not copies like the log filter getters do.
   */
  public ConcurrentHashMap<String, List<String>> getExtensionMap() {
    return this.extensionMap;
  }

  public ConcurrentHashMap<String, List<Object>> getRluMap() {
    return this.rluMap;
  }

  public Set<String> getRluVirtualIpSet() {
    return this.rluVirtualIpSet;
  }

  public ArrayList<String> getInboundGatewayIpList() {
    return this.inboundGatewayIpList;
  }

  public ConcurrentHashMap<String, SipProvider> getSipProviders() {
    return this.sipProviders;
  }

  public HashSet<String> getDomainSet() {
    return this.domainSet;
  }

  public HashSet<String> getValidUserAgentSet() {
    return this.validUserAgentSet;
  }

  public void setClassName(final String className) {
    this.className = className;
  }

  public void setScheduler(final ScheduledExecutorService scheduler) {
    this.scheduler = scheduler;
  }

  public void setSipProvider(final SipProvider sipProvider) {
    this.sipProvider = sipProvider;
  }

  public void setActiveHAPhysicalIp(final String activeHAPhysicalIp) {
    this.activeHAPhysicalIp = activeHAPhysicalIp;
  }

  public void setRemoteHAPhysicalIp(final String remoteHAPhysicalIp) {
    this.remoteHAPhysicalIp = remoteHAPhysicalIp;
  }

  public void setAddressFactory(final AddressFactory addressFactory) {
    this.addressFactory = addressFactory;
  }

  public void setHeaderFactory(final HeaderFactory headerFactory) {
    this.headerFactory = headerFactory;
  }

  public void setMessageFactory(final MessageFactory messageFactory) {
    this.messageFactory = messageFactory;
  }

  public void setSipStack(final SipStack sipStack) {
    this.sipStack = sipStack;
  }

  public void setExtensionLock(final ReadWriteLock extensionLock) {
    this.extensionLock = extensionLock;
  }

  public void setRluLock(final ReadWriteLock rluLock) {
    this.rluLock = rluLock;
  }

  public void setInboundGatewaylock(final ReadWriteLock inboundGatewaylock) {
    this.inboundGatewaylock = inboundGatewaylock;
  }

  public void setInboundGatewayIpList(final ArrayList<String> inboundGatewayIpList) {
    this.inboundGatewayIpList = inboundGatewayIpList;
  }

  public void setSipProviders(final ConcurrentHashMap<String, SipProvider> sipProviders) {
    this.sipProviders = sipProviders;
  }

  public void setLogFilterUserSet(final HashSet<String> logFilterUserSet) {
    this.logFilterUserSet = logFilterUserSet;
  }

  public void setDomainSet(final HashSet<String> domainSet) {
    this.domainSet = domainSet;
  }

  public void setValidUserAgentSet(final HashSet<String> validUserAgentSet) {
    this.validUserAgentSet = validUserAgentSet;
  }

  public void setBlockedUserAgentSet(final HashSet<String> blockedUserAgentSet) {
    this.blockedUserAgentSet = blockedUserAgentSet;
  }

}
