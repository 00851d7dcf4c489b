// Stand-in for the Tencent push SDK's result of a clicked notification (not served by any registry): the callers read nothing from it.
package com.tencent.android.tpush;

public class XGPushClickedResult {
}
