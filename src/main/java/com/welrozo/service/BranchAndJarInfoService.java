/*
 * Reads the git branch and build time from properties and returns an empty string in place of
 * null.
 */
package com.welrozo.service;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class BranchAndJarInfoService {

	@Value("${git.branch}")
	private String branchName;

	@Value("${git.build.time}")
	private String buildTime;

	public String getBuildTime() {
		return buildTime == null ? "" : buildTime;
	}

	public String getBranchName() {
		return branchName == null ? "" : branchName;
	}
}
