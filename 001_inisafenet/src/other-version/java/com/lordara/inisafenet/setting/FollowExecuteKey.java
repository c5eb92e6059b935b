/*
 * Declares a callback that receives an updated key map.
 */
package com.lordara.inisafenet.setting;

import java.util.HashMap;

interface FollowExecuteKey
{
	void update(HashMap keyMap);
}
