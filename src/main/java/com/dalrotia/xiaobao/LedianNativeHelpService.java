/*
 * Declares a service that adds no members; all behavior is inherited.
 */
package com.dalrotia.xiaobao;

import com.norvatra.DataGoogleService;

public class LedianNativeHelpService extends DataGoogleService {
}
