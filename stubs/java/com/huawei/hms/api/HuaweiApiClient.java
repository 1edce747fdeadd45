// Stand-in for Huawei Mobile Services' HuaweiApiClient, which no registry serves.
// The app only names it as a type in its HMS connect callbacks; no HMS runs here.
package com.huawei.hms.api;

public class HuaweiApiClient {
}
