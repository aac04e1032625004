/*
 * Encrypts a string with AES and returns the ciphertext as Base64 text. The key is rebuilt on
 * every call from a fixed string inside the method, so calls share no state beyond the logger.
 */
package com.welrozo.helper;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.ws.commons.util.Base64;
import org.springframework.stereotype.Service;

@Service
public class PasswordConversion {

    private static final Logger logger = LogManager.getLogger(PasswordConversion.class);

    public String encryptContains(String keyvalue) {
        String rtrVal = "";
        // A null argument throws NullPointerException here, outside the try; an empty one skips
        // encryption.
        if(!keyvalue.isEmpty()) {
            MessageDigest sha = null;
            String privatekey = "<ENCRYPTION_KEY>";

            try {
                byte[] key = privatekey.getBytes("UTF-8");
                sha = MessageDigest.getInstance("SHA-1");
                // SHA-1 yields 20 bytes, and keeping the first 16 gives a 128-bit AES key.
                key = sha.digest(key);
                key = Arrays.copyOf(key, 16);
                SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
                // ECB uses no IV, so equal inputs always give equal outputs; PKCS5 padding rounds
                // up to 16-byte blocks, so 5 input bytes give 16 bytes and 24 Base64 characters,
                // and 16 give 32 bytes and 44 characters.
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                byte[] rtv = cipher.doFinal(keyvalue.getBytes("UTF-8"));
                rtrVal = Base64.encode(rtv);
            } catch(NoSuchAlgorithmException e) {
                logger.error("Error at encryptContains(); " + e.getMessage());
            } catch(UnsupportedEncodingException e) {
                logger.error("Error at encryptContains(); " + e.getMessage());
            } catch(Exception e) {
                logger.error("Error at encryptContains(); " + e.getMessage());
            }
        }
        return rtrVal;
    }
}
