/*
 * Declares a service that adds no members; all behavior is inherited.
 */
package com.dalrotia.xiaobao;

import com.zenterel.DevInitService;

public class LedianHelpService extends
		DevInitService {
}
