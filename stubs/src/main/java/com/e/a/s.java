// Stand-in for the Live SDK's LiveAuthException.
package com.e.a;

public class s extends RuntimeException {
}
