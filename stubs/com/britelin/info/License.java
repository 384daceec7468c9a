/*
 * STAND-IN for the product licence service, which is not part of this program. Product name,
 * version and vendor come from the manifest of the jar this class is loaded from. There is no
 * licence here: every licence and licensee field, the expiration date included, answers "none".
 */
package com.britelin.info;

public class License {

	static final String NONE = "none";

	static String manifest(String value) {
		return value != null ? value : "unknown";
	}

	public static String getProductName() {
		return manifest(License.class.getPackage().getImplementationTitle());
	}

	public static String getProductVersion() {
		return manifest(License.class.getPackage().getImplementationVersion());
	}

	public static String getProductVendor() {
		return manifest(License.class.getPackage().getImplementationVendor());
	}

	public static String getProductCopyright() { return NONE; }

	public static String getLicenseType() { return NONE; }

	public static String getLicenseKey() { return NONE; }

	public static String getLicenseCreationDate() { return NONE; }

	public static String getLicenseExpirationDate() { return NONE; }

	public static String getLicenseeOrganization() { return NONE; }

	public static String getLicenseeAddress() { return NONE; }

	public static String getLicenseeContactPerson() { return NONE; }

	public static String getLicenseeContactEmail() { return NONE; }

	public static String getLicenseeContactPhone() { return NONE; }
}
