package com.volcengine.cloudgame.cgengine;

/**
 * Routes a JSON message to the client. The caller of InputMethod and PictureGallery hands it in.
 */
public interface EngineLister {
    void onSendMessageToClient(String message);
}
