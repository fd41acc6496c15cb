// Stand-in for com.oppwa.mobile.connect.provider.TransactionType of the OPPWA mobile payment SDK
// (not served here).
package com.oppwa.mobile.connect.provider;

public enum TransactionType {
    SYNC,
    ASYNC
}
