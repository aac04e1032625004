/*
 * Supplies a fixed release identifier string as a Spring component.
 */
package com.welrozo.service;

import org.springframework.stereotype.Component;

@Component
public class VersionService {

	public String getCurrentVersion() {
        return "IMSV2-R1.0.21";
    }
}
