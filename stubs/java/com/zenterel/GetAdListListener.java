// Stand-in for the zenterel app-wall ad SDK: the result of an ad list request.
package com.zenterel;

import java.util.List;

public interface GetAdListListener {
	void getAdListSucceeded(List adList);

	void getAdListFailed(String error);
}
