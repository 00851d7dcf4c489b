// Stand-in for the Tencent push SDK's result of a registration (not served by any registry): the callers read nothing from it.
package com.tencent.android.tpush;

public class XGPushRegisterResult {
}
