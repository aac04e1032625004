package com.welrozo.service;

import com.welrozo.db.users.entity.User;
import com.welrozo.db.users.repository.UserRepository;
import com.welrozo.helper.PasswordConversion;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserService {

	private static final Logger logger = LogManager.getLogger(UserService.class);

	@Autowired
	private UserRepository userRepository;

	@Autowired
	PasswordConversion passwordConversion;

	public Optional<User> getUserByName(String userName) {

		return userRepository.findByUsername(userName);
	}

	/**
	 * Returns the username only when the key matches and the stored IP equals the caller's IP or
	 * is "all-ip". Otherwise it returns null, including when no IP is stored.
	 */
	public String retrieveUser(String ipAddress, String apiKey) {
		Optional<User> user = userRepository.findByKeyValue(apiKey);

		// Check if a user with this API key exists and has an IP address set
		if (user.isPresent() && user.get().getIpAddress() != null) {
			User foundUser = user.get();

			// Compare IP address with the one in the database
			if (ipAddress.equals(user.get().getIpAddress()) || user.get().getIpAddress().equals("all-ip")) {
				return foundUser.getUsername(); // Return the username if IP matches
			}
		}

		// If user is not found or IP does not match, return null
		return null;
	}
}
