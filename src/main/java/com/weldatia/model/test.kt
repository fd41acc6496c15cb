/*
 * Declares an empty class named test with no members.
 */
package com.weldatia.model

class test {
}
