/*
 * Holds the product name, version and release date as fixed string constants.
 */
package com.galnemex.tools;

public class ProductSettings {
   public static final String PRODUCT_NAME = "DKFQStools";
   public static final String PRODUCT_VERSION = "2.3.3";
   public static final String PRODUCT_RELEASE_DATE = "1 Nov 2022";
}
