/*
 * An exception that carries a message plus an integer status code.
 */
package com.garmeto.gabp.data

class ApiException(message: String, val status: Int) : Exception(message)
