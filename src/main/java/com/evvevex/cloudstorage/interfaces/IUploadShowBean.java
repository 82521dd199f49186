package com.evvevex.cloudstorage.interfaces;

/**
 * 已传 未完成上传文件或文件夹显示父类模型
 * 
 */
public interface IUploadShowBean {
}
