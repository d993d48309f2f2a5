/*
 * Stand-in for the Facebook SDK's GraphResponse. The app reads the answered object only, so this
 * holds nothing.
 */
package com.facebook;

public class GraphResponse {
}
