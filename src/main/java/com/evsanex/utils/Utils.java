/*
 * Unrelated static helpers: whole-file text reading, in-memory gzip decompression, two MD5 string
 * encodings, picking the list element whose mapped int is closest to a target, and finding a
 * Category by id. The class cannot be instantiated, and its methods share no state.
 */
package com.evsanex.utils;

import com.evsanex.api.evsanex.model.Category;
import com.evsanex.billing.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.zip.GZIPInputStream;

public final class Utils {

	/**
	 * Reads the file as UTF-8 and ends every line, including the last, with '\n'. On a missing
	 * file or read error it prints the exception and returns whatever was read so far, possibly an
	 * empty string.
	 */
	public static String readFile(String path) {
		StringBuilder sb = new StringBuilder();
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(path)), "utf-8"))) {
			String line;
		while ((line = br.readLine()) != null) {
		   sb.append(line);
		   sb.append('\n');
		}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

        return sb.toString();
	}

	/**
	 * Inflates the whole gzip payload into memory in 8 KB chunks. An IOException, such as one for
	 * data without a gzip header, is printed and then rethrown to the caller.
	 */
	public static byte[] decompressGzip(byte[] compressedData)
			throws IOException {
		GZIPInputStream gzipInputStream = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		try {
			gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(
					compressedData));
			byte[] bytes = new byte[8192];
			int read = 0;

			byteArrayOutputStream = new ByteArrayOutputStream();

			while ((read = gzipInputStream.read(bytes, 0, bytes.length)) != -1) {
				byteArrayOutputStream.write(bytes, 0, read);
			}

			return byteArrayOutputStream.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (byteArrayOutputStream != null) {
					byteArrayOutputStream.close();
				}
			} catch (IOException e) {
			}
		}
	}

    /**
     * Returns the digest as 32 lowercase hex characters. BigInteger drops leading zero bytes, so a
     * digest starting 0x00 0x1f would print only 30 digits, and the loop pads it back to 32. The
     * input is encoded with the platform default charset; an empty string is returned if MD5 is
     * unavailable.
     */
    public final static String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes());
            byte digest_bytes[] = digest.digest();

            String hash_result = new BigInteger(1, digest_bytes).toString(16);
            while (hash_result.length() < 32) {
                hash_result = "0" + hash_result;
            }
            return hash_result;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

	/**
	 * Returns the raw 16-byte digest encoded by the project's Base64 class instead of hex, so its
	 * output differs from md5 for the same input.
	 */
	public final static String oldMd5(final String s) {
		final String MD5 = "MD5";
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance(MD5);
			digest.update(s.getBytes());
			return Base64.encode(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

    private Utils(){

    }

    /**
     * Maps each element to an int and returns the one with the smallest absolute difference from
     * target; ties go to the later element because of <=. E.g. for values 10 and 20 and a target
     * of 15, both distances are 5, so 20 is returned. An empty list throws
     * ArrayIndexOutOfBoundsException at distance[0].
     */
    public static <T> T getNearestValue(List<T> values, int target, Mapper<T> mapper) {
        int [] distance = new int[values.size()];
        for(int i = 0; i < values.size(); i++) {
            distance[i] = Math.abs(mapper.map(values.get(i)) - target);
        }

        int min = distance[0];
        int index = 0;
        for(int i = 1, l = distance.length; i < l; i++) {
            if(distance[i] <= min) {
                min = distance[i];
                index = i;
            }
        }

        return values.get(index);
    }

    public interface Mapper<T> {
        int map(T val);
    }

    public static class IntegerMapper implements Mapper<Integer> {

        private static IntegerMapper instance = new IntegerMapper();

        private IntegerMapper() {
        }

        @Override
        public int map(Integer val) {
            // A null element maps to 0, so it is treated as the value zero.
            return val != null ? val.intValue() : 0;
        }

        public static IntegerMapper get() {
            return instance;
        }
    }

    /**
     * Returns the first category whose id equals categoryId ignoring case, or null if none
     * matches.
     */
    public static Category getCategory(List<Category> categoryList, String categoryId) {
       for(Category category: categoryList) {
           if(categoryId.equalsIgnoreCase(category.getId())) {
               return category;
           }
       }

        return null;
    }
}
