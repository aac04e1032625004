-- Tables of the switch database, created at start when missing (spring.sql.init).
CREATE TABLE IF NOT EXISTS `extensions` (
  `id` int(11) NOT NULL AUTO_INCREMENT,
  `connectedport` int(11) DEFAULT 0,
  `connectedip` varchar(255) DEFAULT NULL,
  `extension` varchar(255) DEFAULT NULL,
  `extension_subtype` varchar(255) DEFAULT NULL,
  `extension_type` varchar(255) DEFAULT NULL,
  `name` varchar(255) DEFAULT NULL,
  `password` varchar(255) DEFAULT NULL,
  `rlucode` varchar(255) DEFAULT NULL,
  `sgwuser` bit(1) DEFAULT NULL,
  `sip_password` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
);
CREATE TABLE IF NOT EXISTS `inboundgateway` (
  `id` int(11) NOT NULL AUTO_INCREMENT,
  `gwparam` varchar(255) DEFAULT NULL,
  `isenable` bit(1) DEFAULT NULL,
  PRIMARY KEY (`id`)
);
CREATE TABLE IF NOT EXISTS `m_control_rluserver` (
  `id` int(11) NOT NULL AUTO_INCREMENT,
  `ctrlwithcurrentserver` bit(1) DEFAULT NULL,
  `currentstatus` varchar(255) DEFAULT NULL,
  `ipaddress` varchar(255) DEFAULT NULL,
  `rlucode` varchar(255) DEFAULT NULL,
  `rlustatus` bit(1) DEFAULT NULL,
  `virtualip` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
);
CREATE TABLE IF NOT EXISTS `m_systemconfigs` (
  `id` int(11) NOT NULL AUTO_INCREMENT,
  `noofoldday_callback` int(11) DEFAULT 1,
  PRIMARY KEY (`id`)
);
CREATE TABLE IF NOT EXISTS `recovery` (
  `id` int(11) NOT NULL AUTO_INCREMENT,
  `hostname` varchar(255) DEFAULT NULL,
  `metadata` text DEFAULT NULL,
  `profile_name` varchar(255) DEFAULT NULL,
  `runtime_uuid` varchar(255) DEFAULT NULL,
  `servercode` varchar(10) DEFAULT NULL,
  `technology` varchar(255) DEFAULT NULL,
  `uuid` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
);
CREATE TABLE IF NOT EXISTS `sip_registrations` (
  `call_id` varchar(255) NOT NULL,
  `contact` varchar(1024) DEFAULT NULL,
  `expires` bigint(20) DEFAULT NULL,
  `force_ping` int(11) DEFAULT NULL,
  `hostname` varchar(255) DEFAULT NULL,
  `mwi_host` varchar(255) DEFAULT NULL,
  `mwi_user` varchar(255) DEFAULT NULL,
  `network_ip` varchar(255) DEFAULT NULL,
  `network_port` varchar(6) DEFAULT NULL,
  `orig_hostname` varchar(255) DEFAULT NULL,
  `orig_server_host` varchar(255) DEFAULT NULL,
  `ping_count` int(11) DEFAULT NULL,
  `ping_expires` int(11) NOT NULL DEFAULT 0,
  `ping_status` varchar(255) DEFAULT NULL,
  `ping_time` bigint(20) DEFAULT NULL,
  `presence_hosts` varchar(255) DEFAULT NULL,
  `profile_name` varchar(255) DEFAULT NULL,
  `rpid` varchar(255) DEFAULT NULL,
  `servercode` varchar(10) DEFAULT NULL,
  `server_host` varchar(255) DEFAULT NULL,
  `server_user` varchar(255) DEFAULT NULL,
  `sip_host` varchar(255) DEFAULT NULL,
  `sip_realm` varchar(255) DEFAULT NULL,
  `sip_user` varchar(255) DEFAULT NULL,
  `sip_username` varchar(255) DEFAULT NULL,
  `status` varchar(255) DEFAULT NULL,
  `sub_host` varchar(255) DEFAULT NULL,
  `user_agent` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`call_id`)
);
CREATE TABLE IF NOT EXISTS `sip_registrations_v2` (
  `call_id` varchar(255) NOT NULL,
  `contact` varchar(1024) DEFAULT NULL,
  `expires` bigint(20) DEFAULT NULL,
  `hostname` varchar(255) DEFAULT NULL,
  `mwi_host` varchar(255) DEFAULT NULL,
  `mwi_user` varchar(255) DEFAULT NULL,
  `network_ip` varchar(255) DEFAULT NULL,
  `network_port` varchar(6) DEFAULT NULL,
  `orig_hostname` varchar(255) DEFAULT NULL,
  `orig_server_host` varchar(255) DEFAULT NULL,
  `ping_count` int(11) DEFAULT NULL,
  `ping_expires` int(11) NOT NULL DEFAULT 0,
  `ping_status` varchar(255) DEFAULT NULL,
  `presence_hosts` varchar(255) DEFAULT NULL,
  `profile_name` varchar(255) DEFAULT NULL,
  `rpid` varchar(255) DEFAULT NULL,
  `server_host` varchar(255) DEFAULT NULL,
  `server_user` varchar(255) DEFAULT NULL,
  `sip_host` varchar(255) DEFAULT NULL,
  `sip_realm` varchar(255) DEFAULT NULL,
  `sip_user` varchar(255) DEFAULT NULL,
  `sip_username` varchar(255) DEFAULT NULL,
  `status` varchar(255) DEFAULT NULL,
  `sub_host` varchar(255) DEFAULT NULL,
  `user_agent` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`call_id`)
);
CREATE TABLE IF NOT EXISTS `sip_subscriptions` (
  `call_id` varchar(255) NOT NULL,
  `accept` varchar(255) DEFAULT NULL,
  `contact` varchar(1024) DEFAULT NULL,
  `event` varchar(255) DEFAULT NULL,
  `expires` bigint(20) DEFAULT NULL,
  `full_from` varchar(255) DEFAULT NULL,
  `full_to` varchar(255) DEFAULT NULL,
  `full_via` varchar(255) DEFAULT NULL,
  `hostname` varchar(255) DEFAULT NULL,
  `network_ip` varchar(255) DEFAULT NULL,
  `network_port` varchar(6) DEFAULT NULL,
  `orig_proto` varchar(255) DEFAULT NULL,
  `presence_hosts` varchar(255) DEFAULT NULL,
  `profile_name` varchar(255) DEFAULT NULL,
  `proto` varchar(255) DEFAULT NULL,
  `servercode` varchar(10) DEFAULT NULL,
  `sip_host` varchar(255) DEFAULT NULL,
  `sip_user` varchar(255) DEFAULT NULL,
  `sub_to_host` varchar(255) DEFAULT NULL,
  `sub_to_user` varchar(255) DEFAULT NULL,
  `user_agent` varchar(255) DEFAULT NULL,
  `version` int(11) NOT NULL,
  PRIMARY KEY (`call_id`)
);
CREATE TABLE IF NOT EXISTS `users` (
  `id` int(11) NOT NULL AUTO_INCREMENT,
  `ip_address` varchar(255) DEFAULT NULL,
  `key_value` varchar(255) DEFAULT NULL,
  `username` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`),
  UNIQUE KEY (`username`)
);
CREATE TABLE IF NOT EXISTS `v2_subscription` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `dialog` text DEFAULT NULL,
  `expire` bigint(20) DEFAULT NULL,
  `from_user` varchar(255) DEFAULT NULL,
  `host_address` varchar(255) DEFAULT NULL,
  `host_port` int(11) DEFAULT NULL,
  `to_user` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
);
