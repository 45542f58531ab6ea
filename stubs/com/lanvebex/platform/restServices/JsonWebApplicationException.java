/*
 * Stand-in for the hosting platform's JSON web application exception: a plain
 * WebApplicationException here.
 */
package com.lanvebex.platform.restServices;

import jakarta.ws.rs.WebApplicationException;

public class JsonWebApplicationException extends WebApplicationException {
}
