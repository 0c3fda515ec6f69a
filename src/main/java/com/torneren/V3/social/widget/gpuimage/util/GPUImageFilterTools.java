/*
 * Names the filter choices only: NORMAL for the unchanged picture and ten ACV curve filters.
 */
package com.torneren.V3.social.widget.gpuimage.util;

/**
 * 滤镜工具：滤镜种类
 */
public class GPUImageFilterTools {

	/**
	 * 原图与各曲线(ACV)滤镜
	 */
	public enum FilterType {
		NORMAL, ACV_MORENJIAQIANG, ACV_QINGXIN, ACV_NUANXIN, ACV_AIMEI, ACV_GAOLENG, ACV_DANLAN, ACV_DANHUANG,
		ACV_FUGU, ACV_JIAOPIAN, ACV_RIXI
	}
}
