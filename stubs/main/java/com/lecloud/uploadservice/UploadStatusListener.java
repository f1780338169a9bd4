// Stand-in for the upload-service library's UploadStatusListener interface, with only the callbacks LogReporter makes.
package com.lecloud.uploadservice;

/**
 * 上传状态监听器
 */
public interface UploadStatusListener {

    /**
     * 上传进度
     *
     * @param uploadId 任务id
     * @param progress 进度，0~100
     */
    void onProgress(String uploadId, int progress);

    /**
     * 上传失败
     *
     * @param uploadId  任务id
     * @param exception 失败原因
     */
    void onError(String uploadId, Exception exception);

    /**
     * 上传完成
     *
     * @param uploadId           任务id
     * @param serverResponseCode 服务器响应码
     */
    void onCompleted(String uploadId, int serverResponseCode);
}
