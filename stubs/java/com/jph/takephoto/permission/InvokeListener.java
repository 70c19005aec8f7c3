// Stand-in for the TakePhoto camera/gallery library (not served by any registry): asked before each picker call.
package com.jph.takephoto.permission;

import com.jph.takephoto.model.InvokeParam;

public interface InvokeListener {
    PermissionManager.TPermissionType invoke(InvokeParam invokeParam);
}
