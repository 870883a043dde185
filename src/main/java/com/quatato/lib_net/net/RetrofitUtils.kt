/*
 * Declares RetrofitUtils, a class with no members.
 */
package com.quatato.lib_net.net

class RetrofitUtils {

}
