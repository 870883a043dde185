/*
 * Result of a call check: call flag, intercept flag and tag.
 */
package net.vellevex.botu_guardian.call

data class FraudIncomingCallCheckResultBean(
    //是否是呼叫
    var isCall: Boolean,
    //是否拦截
    var isIntercept: Boolean,
    var callTag: String,
)
