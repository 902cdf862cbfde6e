// Stand-in for Google Mobile Ads: the error of an ad that failed.
package com.google.android.gms.ads;

public class AdError {
}
