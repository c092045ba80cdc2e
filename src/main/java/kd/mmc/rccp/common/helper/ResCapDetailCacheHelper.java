package kd.mmc.rccp.common.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.mmc.rccp.common.entity.ResCapDetailData;

/**
 * 资源产能明细缓存：按计算编号分批保存，并记录批次总数。
 * The platform's distributed cache is not at hand, so the batches are kept in this process's
 * memory. A null calculation number is a key like any other.
 */
public class ResCapDetailCacheHelper {

    private static final Map<String, Map<Integer, List<ResCapDetailData>>> BATCHES = new HashMap<>();
    private static final Map<String, Integer> BATCH_COUNTS = new HashMap<>();

    public static synchronized void putBatch(String calculateNumber, int batchIndex, List<ResCapDetailData> batch) {
        BATCHES.computeIfAbsent(calculateNumber, k -> new HashMap<>()).put(batchIndex, batch);
    }

    public static synchronized void finishPut(String calculateNumber, int batchCount) {
        BATCH_COUNTS.put(calculateNumber, batchCount);
    }

    /**
     * The batch stored under the index, or null.
     */
    public static synchronized List<ResCapDetailData> getBatch(String calculateNumber, int batchIndex) {
        Map<Integer, List<ResCapDetailData>> batches = BATCHES.get(calculateNumber);
        return batches == null ? null : batches.get(batchIndex);
    }

    /**
     * The batch count recorded by finishPut, or null before it.
     */
    public static synchronized Integer getBatchCount(String calculateNumber) {
        return BATCH_COUNTS.get(calculateNumber);
    }
}
