// SKELETON
package com.oblabex.makers.ringtones.opus;

public class ExecuteBinaryResponseHandler {
    public void onStart() {}
    public void onProgress(String line) {}
    public void onSuccess(String output) {}
    public void onFailure(String output) {}
    public void onFinish() {}
}
