/*
 * Callbacks through which SignalerClient reports open, each JSON message, and close.
 */
package app.signaler;

import com.alibaba.fastjson.JSONObject;

public interface SignalerListener {

    void onOpen();

    void onMessage(JSONObject object);

    void onClose();

}
