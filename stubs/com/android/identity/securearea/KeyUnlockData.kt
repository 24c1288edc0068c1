// Stand-in for com.android.identity (not served): what unlocks a secure-area key for one use.
package com.android.identity.securearea

interface KeyUnlockData
