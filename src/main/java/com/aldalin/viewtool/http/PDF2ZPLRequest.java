/*
 * An empty public class with no fields, constructors or methods.
 */
package com.aldalin.viewtool.http;

public class PDF2ZPLRequest {
}
