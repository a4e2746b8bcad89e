// Stand-in for the Facebook SDK's GraphResponse (it carries nothing here).
package com.facebook;

public class GraphResponse {
}
