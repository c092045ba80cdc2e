/*
 * Allocates each demand row's required load against the capacity left on a resource for a day,
 * within one grouped reduce call, and emits one or more output rows per demand with the
 * allocation, remaining-capacity and capacity-gap fields appended. reduce walks the group's rows
 * in the order they arrive and shares one map of remaining seconds, keyed by formatted day and
 * resource number, so earlier rows use up capacity that later rows then see. Rows without a
 * replace number go through processNonReplaceRow. The best-priority row of a replace group goes
 * through processReplaceGroupRow, which picks the all-batch or mixed strategy and spreads the
 * quantity across priority levels. At the same time, every distinct resource-day capacity is
 * buffered and written in batches to ResCapDetailCacheHelper under calculateNumber, and each
 * emitted row has its exception text bounded by dealBigException.
 */
package kd.mmc.rccp.function.eval;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.mmc.rccp.common.entity.EvaluationParam;
import kd.mmc.rccp.common.entity.ExceptionConfig;
import kd.mmc.rccp.common.entity.ReplaceGroupData;
import kd.mmc.rccp.common.entity.ResCapDetailData;
import kd.mmc.rccp.common.enums.CapacityType;
import kd.mmc.rccp.common.enums.ReplaceStrategyType;
import kd.mmc.rccp.common.eval.CapacityAndLoadCalHelper;
import kd.mmc.rccp.common.eval.ExceptionInfoHelper;
import kd.mmc.rccp.common.helper.ResCapDetailCacheHelper;
import kd.mmc.rccp.common.utils.RowXUtil;

/**
 * @description 需求、成本、产能资源分摊
 */
public class DemandCostSupplyCapacityAllocationFunction extends GroupReduceFunction{

    /**
     * 新字段集合：中间数据；产能相关计算；替代相关计算
     */
    private static List<Field> NEW_FIELDS = new ArrayList<>();

    /**
     * 不能为null的字符串字段
     */
    private static List<String> NO_NULL_STRING_FIELD;

    /**
     * 评估参数
     */
    private EvaluationParam evaluationParam;

    /**
     * 异常配置
     */
    private ExceptionConfig exceptionConfig;

    /**
     * 计算编号
     */
    private String calculateNumber;

    static {
        //中间数据
        NEW_FIELDS.add(new Field("rccp_entry_id", DataType.LongType));
        // rccp_cal_seq holds the per-group output sequence from reduce's seq counter, and
        // rccp_entry_id above it gets a fresh ID.genLongId for each output row. The fifteen fields
        // are appended in exactly this order. Every Object[] passed to RowXUtil.addField in this
        // class lists its values in the same order, so adding, removing or moving a field means
        // changing every one of those arrays as well.
        NEW_FIELDS.add(new Field("rccp_cal_seq", DataType.IntegerType));
        //产能相关计算
        NEW_FIELDS.add(new Field("rccp_before_allocate_resource_remain_cap", DataType.BigDecimalType));//分摊前需求日剩余产能(秒)
        // Quantity the row still has to place. It is the whole order quantity in the plain and
        // all-batch paths, and the quantity still unplaced before the current priority level in
        // the mixed path.
        NEW_FIELDS.add(new Field("rccp_order_wait_allocate_qty", DataType.BigDecimalType));
        NEW_FIELDS.add(new Field("rccp_order_wait_load", DataType.BigDecimalType));          //待分摊耗时(秒)
        NEW_FIELDS.add(new Field("rccp_resource_act_allocate_qty", DataType.BigDecimalType));  //实际分摊数量
        NEW_FIELDS.add(new Field("rccp_resource_act_allocate_load", DataType.BigDecimalType));//实际分摊耗时(秒)
        // Seconds left on the resource-day after this row. Every path floors this at zero, so a
        // shortfall shows here as zero and is reported through the gap fields, never as a negative
        // remainder.
        NEW_FIELDS.add(new Field("rccp_resource_remain_cap", DataType.BigDecimalType));    //最终剩余资源产能(秒)
        NEW_FIELDS.add(new Field("rccp_resource_act_allocate_capacity", DataType.BigDecimalType));//资源实际分摊产能(秒)
        NEW_FIELDS.add(new Field("rccp_order_accumulate_qty", DataType.BigDecimalType));//分摊完成累计数量
        NEW_FIELDS.add(new Field("rccp_order_accumulate_load", DataType.BigDecimalType));//分摊完成累计耗时(秒)
        NEW_FIELDS.add(new Field("rccp_order_remain_qty", DataType.BigDecimalType));//分摊完成剩余数量
        // Units that could not be covered. It is non-zero only on rows whose rccp_iscapacity_gap
        // flag is true; every other row carries zero.
        NEW_FIELDS.add(new Field("rccp_capacity_gap", DataType.BigDecimalType));    //产能缺口数量
        NEW_FIELDS.add(new Field("rccp_iscapacity_gap", DataType.BooleanType));     //是否有产能缺口
        //替代相关计算
        NEW_FIELDS.add(new Field("rccp_isreplaceres", DataType.BooleanType));//是否启用替代资源
    }

    static {
        // Fields that setDefaultValue changes from null to an empty string before a row is
        // examined. Later isEmpty checks, string concatenation and the length read in
        // dealBigException therefore see text rather than null.
        NO_NULL_STRING_FIELD = new ArrayList<>();
        NO_NULL_STRING_FIELD.add("req_entryentity_productnumber");
        NO_NULL_STRING_FIELD.add("req_entryentity_productname");
        NO_NULL_STRING_FIELD.add("cos_entryentity_resourcetype");
        NO_NULL_STRING_FIELD.add("cos_entryentity_resourcenumber");
        NO_NULL_STRING_FIELD.add("cos_entryentity_resourcename");
        NO_NULL_STRING_FIELD.add("rccp_exception");
        NO_NULL_STRING_FIELD.add("req_demandcostbilltype");
        NO_NULL_STRING_FIELD.add("cos_entryentity_repalaceno");
    }

    /**
     * This constructor leaves calculateNumber null, so the capacity-detail batches written during
     * reduce are put and finished with a null calculation number.
     */
    public DemandCostSupplyCapacityAllocationFunction(EvaluationParam evaluationParam, ExceptionConfig exceptionConfig) {
        this.evaluationParam = evaluationParam;
        this.exceptionConfig = exceptionConfig;
    }

    /**
     * calculateNumber is the key under which this function's resource capacity details are written
     * to ResCapDetailCacheHelper, batch by batch, with a final batch count.
     */
    public DemandCostSupplyCapacityAllocationFunction(EvaluationParam evaluationParam, ExceptionConfig exceptionConfig, String calculateNumber) {
        this.evaluationParam = evaluationParam;
        this.exceptionConfig = exceptionConfig;
        this.calculateNumber = calculateNumber;
    }

    /**
     * Formats evaluation days both for the remaining-capacity keys and for the capacity-detail
     * dedup keys. Every method that builds a day_resourceNumber key uses this same pattern, which
     * is what lets a key written by one method be found by another.
     */
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * The day in simpleDateFormat's pattern, or null for a missing day, so that such a key ends up
     * like one with a null resource number. simpleDateFormat is shared by every instance and is not
     * thread-safe, so each call formats under its lock.
     */
    private static String formatDay(Date day) {
        if (day == null) {
            return null;
        }
        synchronized (simpleDateFormat) {
            return simpleDateFormat.format(day);
        }
    }
    /**
     * Exception text of this length or longer is cut by dealBigException to exactly MAX_LENGTH
     * characters, of which the last three are the ellipsis.
     */
    private static final int MAX_LENGTH = 250;
    private static final String ELLIPSIS = "...";
    private static final int ELLIPSIS_LENGTH = ELLIPSIS.length();

    /**
     * Number of distinct resource-day capacity records buffered before one batch is written to the
     * cache.
     */
    private static final int BATCH_SIZE = 1000;

    /**
     * Handles one group of rows. The maps created below live only for this call, so capacity used
     * up in one group never carries over into another. The order in which rows arrive decides
     * which demand is served first when a resource-day is scarce.
     */
    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {

        // 资源-日期剩余可用资源量 key=日期_资源编码  value=资源剩余可用容量/秒
        ConcurrentHashMap<String, BigDecimal> dateResRemainCap = new ConcurrentHashMap<>();
        // 已分析的替代组
        Set<String> dealedReplaceGroup = new HashSet<>();

        // 资源产能明细
        List<ResCapDetailData> capDetailList = new ArrayList<>();
        // 批次下标（用于缓存写入）
        final int[] batchIndexHolder = {0};
        // 已收集的资源去重键
        Set<String> collectedKeys = new HashSet<>();

        // seq numbers this group's output rows from 1 upward. Every branch pre-increments it
        // before building a row, so the numbers stay contiguous across branches.
        int seq = 0;
        for (RowX rowX : iterable) {

            // 收集资源产能明细数据
            capDetailList = collectResCapDetail(rowX, capDetailList, collectedKeys, batchIndexHolder);

            // Must run before the reads below, which treat replaceNo and the exception text as
            // non-null strings.
            setDefaultValue(rowX);    //set default null value

            // 1、分析替代相关状态
            String replaceNo = rowX.getString(getSourceRowMeta().getFieldIndex("cos_entryentity_repalaceno"));//替代组号
            String org = rowX.getString(getSourceRowMeta().getFieldIndex("req_supplyorg"));
            String billNo = rowX.getString(getSourceRowMeta().getFieldIndex("req_billno"));
            String productNumber = rowX.getString(getSourceRowMeta().getFieldIndex("cos_productnumber"));
            Integer splitNo = rowX.getInteger(getSourceRowMeta().getFieldIndex("rccp_splitno"));
            // Identifies one replace group of one split demand line, built as org, bill number,
            // split number, product and replace number joined by underscores. A row without a
            // replace number ends with an empty last segment, but such rows never reach the code
            // that records keys.
            String replaceKey = org + "_" + billNo + "_" + splitNo + "_" + productNumber + "_" + (StringUtils.isEmpty(replaceNo) ? "" : replaceNo);

            Integer curPriority = rowX.getInteger(getSourceRowMeta().getFieldIndex("cos_entryentity_replacepriority"));
            // Once the best-priority row of a group has allocated the whole group, the other rows
            // of that group, which are its alternatives, are dropped here without any output.
            if (dealedReplaceGroup.contains(replaceKey)) {
                //当前替代组已经被处理了，行数据不再处理
                continue;
            }

            List<ReplaceGroupData> replaceGroups = null;
            //替代组设置
            String replaceGroupStr = rowX.getString(getSourceRowMeta().getFieldIndex("rccp_product_replace_groups"));
            if (StringUtils.isNotEmpty(replaceGroupStr)) {
                try {
                    // The row carries its replace group as JSON text listing every alternative
                    // resource with its priority, evaluation day, capacity and exception text. A
                    // parse failure aborts the whole reduce with a business exception instead of
                    // skipping the row.
                    replaceGroups = JSONUtils.cast(replaceGroupStr, List.class, ReplaceGroupData.class);
                } catch (IOException e) {
                    throw new KDBizException(e, new ErrorCode("RCCP_REPLACE_GROUPS_ERROR",
                            ResManager.loadKDString("字符串转替代组对象异常。", "DemandCostSupplyCapacityAllocationFunction_0",
                                    "mmc-rccp-function", new Object[0])),new Object[0]);
                }
            }

            //2、需求日期不在评估日期期间：只输出需求，其他字段均设0
            boolean isContinueCal = rowX.getBoolean(getSourceRowMeta().getFieldIndex("rccp_is_continue_cal"));
            // Rows outside the evaluation period bypass capacity altogether: nothing is seeded or
            // used up, and the output row carries zeros and two false flags. When the row has a
            // replace number, only the best-priority row is output. isMainResource returns false
            // for a null group list, so a row with a replace number but no parsed group is dropped
            // here.
            if (!isContinueCal) {
                //无替代组号，或为最优的主资源，则输出该行，否则不输出
                if (StringUtils.isEmpty(replaceNo) || isMainResource(replaceGroups, replaceNo, curPriority)) {
                    RowX newRowx = RowXUtil.addField(rowX, getSourceRowMeta(),
                            new Object[]{ID.genLongId(), ++seq, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                                    BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                                    BigDecimal.ZERO, BigDecimal.ZERO, false, false});
                    //计算是否超出最大长度，若超出则截取并将异常信息存入特殊字段，类型为 txt 来保证存储更多数据
                    dealBigException(newRowx);
                    // dealBigException runs on every row just before collection, so every branch
                    // bounds its exception text the same way.
                    collector.collect(newRowx);
                }

                continue;
            }

            //3、初始化资源日期剩余可用容量
            initCapacity(rowX, dateResRemainCap);

            // 4、无替代组号：直接输出行
            if (StringUtils.isEmpty(replaceNo)) {
                //产能分摊就直接在此处处理
                RowX newRowx = processNonReplaceRow(++seq, rowX, dateResRemainCap);
                //计算是否超出最大长度，若超出则截取并将异常信息存入特殊字段，类型为 txt 来保证存储更多数据
                dealBigException(newRowx);
                // A plain row always yields exactly one output row, whether or not capacity was
                // enough.
                collector.collect(newRowx);
                continue;
            }

            // 5、有替代组号且有替代组对象：产能分摊复杂逻辑在此处理
            if (StringUtils.isNotEmpty(replaceNo) && replaceGroups != null && !replaceGroups.isEmpty()) {
                // 批量初始化替代组的资源缓存
                batchInitReplaceGroupCache(replaceGroups, dateResRemainCap);

                // Both seeders use putIfAbsent, so a resource-day that an earlier row already drew
                // on keeps its reduced value instead of being reset to full capacity. Every
                // alternative also gets an entry before the allocation methods read one.
                List<RowX> rowXs = processReplaceGroupRow(++seq, rowX, replaceGroups, dateResRemainCap, dealedReplaceGroup);
                // processReplaceGroupRow numbers its rows from the value passed in, so after n
                // rows seq must point at the last number used. For example, passing 5 and getting
                // three rows numbered 5, 6 and 7 leaves seq at 7. With no rows, seq falls back to
                // its value before the pre-increment.
                seq = seq + rowXs.size() - 1;
                for (RowX newRowx : rowXs) {
                    //计算是否超出最大长度，若超出则截取并将异常信息存入特殊字段，类型为 txt 来保证存储更多数据
                    dealBigException(newRowx);
                    collector.collect(newRowx);
                }
                continue;
            }
            // 6、有替代组号但无替代组：输出主资源
            // Reached when a replace number exists but the JSON group was absent or empty. The row
            // is still output with zero allocation, and a data-error note is appended after a
            // space to any existing exception text.
            RowX newRowx = RowXUtil.addField(rowX, getSourceRowMeta(),
                    new Object[]{ID.genLongId(), ++seq, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO, BigDecimal.ZERO, false, false});
            String msg = rowX.getString(getSourceRowMeta().getFieldIndex("rccp_exception"));
            msg = StringUtils.isEmpty(msg) ? "" : msg;
            newRowx.set(getSourceRowMeta().getFieldIndex("rccp_exception"), msg + " "
                    + ResManager.loadKDString("数据异常，有替代组号，但是没有替代组数据。",
                    "DemandCostSupplyCapacityAllocationFunction_1", "mmc-rccp-function", new Object[0]));
            //计算是否超出最大长度，若超出则截取并将异常信息存入特殊字段，类型为 txt 来保证存储更多数据
            dealBigException(newRowx);
            collector.collect(newRowx);
        }

        // 批量写入剩余的资源产能明细数据到缓存
        finishResCapDetailCollection(capDetailList, batchIndexHolder);
        // 7、清除已累计的产能（各个行表达式的数值依赖于这个已累计的数值，所以这个产能累计逻辑是这个循环的尾巴，放在最后面是最合理的）
        dateResRemainCap.clear();
    }

    /**
     * 完成资源产能明细的收集，写入剩余数据并设置批次总数到缓存
     *
     * @param capDetailList    剩余未写入的资源产能明细数据
     * @param batchIndexHolder 批次下标持有者
     */
    private void finishResCapDetailCollection(List<ResCapDetailData> capDetailList, int[] batchIndexHolder) {
        // 写入剩余数据
        if (!capDetailList.isEmpty()) {
            // The partial last batch takes the next free index, so indexes stay contiguous from 0.
            // For example, 2500 distinct resource-days flush batches 0 and 1 during collection,
            // and this line writes batch 2 with the remaining 500 records.
            ResCapDetailCacheHelper.putBatch(calculateNumber, batchIndexHolder[0], capDetailList);
            batchIndexHolder[0]++;
        }
        // 设置批次总数
        if (batchIndexHolder[0] > 0) {
            // The batch count is recorded only when at least one batch was written. In the example
            // above finishPut receives 3. A group with no collected detail records nothing at all.
            ResCapDetailCacheHelper.finishPut(calculateNumber, batchIndexHolder[0]);
        }
    }

    /**
     * 收集资源产能明细数据，当累计达到 BATCH_SIZE 时写入缓存
     *
     * @param rowX             当前行数据
     * @param capDetailList    当前批次的资源产能明细列表
     * @param collectedKeys    已收集的资源去重键（资源类型_资源编码_日期）
     * @param batchIndexHolder 批次下标持有者
     * @return 更新后的资源产能明细列表
     */
    private List<ResCapDetailData> collectResCapDetail(RowX rowX, List<ResCapDetailData> capDetailList,
                                                        Set<String> collectedKeys, int[] batchIndexHolder) {
        // 判断资源是否在评估生效期间外（工时生效起、工时生效止与评估日期完全错开）
        Date effectStart = rowX.getDate(getSourceRowMeta().getFieldIndex("cos_entryentity_effectdate_start"));
        Date effectEnd = rowX.getDate(getSourceRowMeta().getFieldIndex("cos_entryentity_effectdate_end"));
        // Resources whose effective working-time window lies wholly outside the evaluation period
        // add no capacity detail.
        if (isResourceCompletelyIneffective(effectStart, effectEnd)) {
            // 不需要收集该资源的产能明细
            return capDetailList;
        }

        Object org = rowX.get(getSourceRowMeta().getFieldIndex("cos_supplyorg"));
        // The supply org is read as an object and cast to Long, so this field must hold a Long id;
        // a null org is stored as 0.
        long orgId = Objects.nonNull(org) ? (Long) org : 0L;
        String resourceType = rowX.getString(getSourceRowMeta().getFieldIndex("cos_entryentity_resourcetype"));
        String resourceNumber = rowX.getString(getSourceRowMeta().getFieldIndex("cap_resourcenumber"));
        Long resourceId = rowX.getLong(getSourceRowMeta().getFieldIndex("cap_resourceid"));
        Date evalDate = rowX.getDate(getSourceRowMeta().getFieldIndex("rccp_eval_date"));
        BigDecimal capacity = rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("rccp_resource_total_capacity"));

        // Without a resource number or an evaluation day there is no key to dedupe or store under,
        // so the row adds nothing.
        if (resourceNumber == null || evalDate == null) {
            return capDetailList;
        }

        // Dedup is by resource type, number and day across the whole group. Many demand rows on
        // the same resource-day therefore yield one detail record, which carries the total
        // capacity read from the first such row.
        String dedupKey = resourceType + "_" + resourceNumber + "_" + formatDay(evalDate);
        if (collectedKeys.contains(dedupKey)) {
            return capDetailList;
        }
        collectedKeys.add(dedupKey);

        ResCapDetailData data = new ResCapDetailData(
                orgId,
                resourceType,
                resourceNumber,
                resourceId != null ? resourceId : 0L,
                evalDate,
                capacity != null ? capacity : BigDecimal.ZERO
        );
        capDetailList.add(data);

        // 当累计达到 BATCH_SIZE 时写入缓存并清空列表
        if (capDetailList.size() >= BATCH_SIZE) {
            // The list already handed to the cache is replaced rather than cleared.
            // batchIndexHolder is a one-element array so that this method and
            // finishResCapDetailCollection can advance the same batch index.
            ResCapDetailCacheHelper.putBatch(calculateNumber, batchIndexHolder[0], capDetailList);
            batchIndexHolder[0]++;
            capDetailList = new ArrayList<>();
        }
        return capDetailList;
    }

    /**
     * 判断资源是否在评估生效期间外（工时生效起、工时生效止与评估日期完全错开）
     * <p>
     * 判断逻辑：
     * 1、工时生效止 < 开始评估日期：生效期在评估开始前结束，完全不重叠
     * 2、工时生效起 >= 结束评估日期：生效期在评估结束后才开始，完全不重叠
     * 3、两个日期都为空：默认一直有效，返回 false
     *
     * @param effectStart 工时生效起
     * @param effectEnd   工时生效止
     * @return true:完全在评估生效期间外，不需要收集产能明细
     */
    private boolean isResourceCompletelyIneffective(Date effectStart, Date effectEnd) {
        // When both bounds are missing, the working time is taken to apply without limit.
        if (effectStart == null && effectEnd == null) {
            return false;
        }
        Date evalStart = evaluationParam.getStartEvalDate();
        Date evalEnd = evaluationParam.getEndEvalDate();
        // 生效期在评估开始前结束（effectEnd < evalStart）
        if (effectEnd != null && evalStart != null && effectEnd.before(evalStart)) {
            // For example, a window ending on day 4 with evaluation starting on day 5 lies
            // outside; a window ending on day 5 itself still overlaps.
            return true;
        }
        // 生效期在评估结束后才开始（effectStart >= evalEnd）
        if (effectStart != null && evalEnd != null && !effectStart.before(evalEnd)) {
            // The evaluation end is exclusive here: a window starting on the evaluation end day
            // counts as outside, while one starting a day earlier overlaps. A null bound on either
            // side is treated as open on that side.
            return true;
        }
        return false;
    }

    /**
     * 初始化日期 资源剩余可用产能
     *
     * @param rowX               行数据
     * @param dateResRemainCap   日期资源剩余可用容量
     */
    private void initCapacity(RowX rowX, ConcurrentHashMap<String, BigDecimal> dateResRemainCap) {
        // Seeds the remaining seconds of this row's resource-day from its total capacity only when
        // the key is first seen. Later rows for the same key keep whatever earlier rows left.
        BigDecimal resourceTotalCapacity = rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("rccp_resource_total_capacity"));
        Date evalDate = rowX.getDate(getSourceRowMeta().getFieldIndex("rccp_eval_date"));
        String resourceNumber = rowX.getString(getSourceRowMeta().getFieldIndex("cap_resourcenumber"));
        if (evalDate != null) {
            // A null resource number still yields a key, one ending in the text null, so such rows
            // share one entry per day.
            String dataResKey = formatDay(evalDate) + "_" + resourceNumber;
            dateResRemainCap.putIfAbsent(dataResKey, resourceTotalCapacity != null ? resourceTotalCapacity : BigDecimal.ZERO);
        }
    }

    /**
     * 批量初始化替代组资源的可用产能缓存（一次性初始化所有替代组资源）
     *
     * @param replaceGroups         替代组数据列表
     * @param dateResRemainCap      日期资源剩余可用容量
     */
    private static void batchInitReplaceGroupCache(List<ReplaceGroupData> replaceGroups,
                                                    ConcurrentHashMap<String, BigDecimal> dateResRemainCap) {
        // Seeds each alternative's resource-day from its daily actual supply seconds, again only
        // when absent. A resource that an earlier row already used keeps its reduced remainder.
        for (ReplaceGroupData replaceGroup : replaceGroups) {
            Date evalDate = replaceGroup.getEvalDate();
            if (evalDate != null) {
                String resourceNumber = replaceGroup.getResourceNumber();
                String dataResKey = formatDay(evalDate) + "_" + resourceNumber;
                dateResRemainCap.putIfAbsent(dataResKey, replaceGroup.getDayActualSupplySeconds());
            }
        }
    }

    /**
     * 处理无替代组号的行
     *
     * @param seq                   序号
     * @param rowX                  行
     * @param dateResRemainCap      资源-日期剩余可用容量
     * @return 新行数据
     */
    private RowX processNonReplaceRow(int seq, RowX rowX, ConcurrentHashMap<String, BigDecimal> dateResRemainCap) {
        //分摊相关字段value
        Date evalDate = rowX.getDate(getSourceRowMeta().getFieldIndex("rccp_eval_date"));
        String resourceNumber = rowX.getString(getSourceRowMeta().getFieldIndex("cap_resourcenumber"));
        // Uses the same day_resourceNumber key as initCapacity, so this row reads the capacity
        // that initCapacity just seeded or that earlier rows left.
        String dataResKey = formatDay(evalDate) + "_" + resourceNumber;
        BigDecimal allocateQty = rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("rccp_orderqty"));
        BigDecimal costTime = rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("cos_entryentity_costtime"));
        costTime = costTime == null ? BigDecimal.ZERO : costTime;
        String costTimeUnit = rowX.getString(getSourceRowMeta().getFieldIndex("cos_entryentity_timeunit"));
        // Cost time is converted to seconds so that the load compares directly with the remaining
        // capacity, which is also kept in seconds.
        BigDecimal costTimeInSeconds = CapacityAndLoadCalHelper.convertToSeconds(costTime, costTimeUnit);
        BigDecimal batchProductQty = rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("cos_entryentity_batchqty"));
        batchProductQty = batchProductQty == null ? BigDecimal.ZERO : batchProductQty;
        BigDecimal dayQty = rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("cos_entryentity_dayqty"));
        dayQty = dayQty == null ? BigDecimal.ZERO : dayQty;
        String capacityType = rowX.getString(getSourceRowMeta().getFieldIndex("cos_entryentity_capacitytype"));
        // Any capacity type code other than batch hours or daily output falls back to unit hours,
        // including the empty string.
        CapacityType capacityTypeEnum = CapacityType.BATCH_HOURS.getCode().equals(capacityType)
                ? CapacityType.BATCH_HOURS : (CapacityType.DAILY_OUTPUT.getCode().equals(capacityType)
                ? CapacityType.DAILY_OUTPUT : CapacityType.UNIT_HOURS);
        BigDecimal resourceQty = rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("cap_resourceqty"));
        resourceQty = resourceQty == null ? BigDecimal.ZERO : resourceQty;

        BigDecimal dayActualCapHours = rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("cap_entryentity_dayactualworkhours"));
        String dayActualCapHoursUnit = rowX.getString(getSourceRowMeta().getFieldIndex("cap_entryentity_timeunit"));
        BigDecimal dayActualSupplySeconds = CapacityAndLoadCalHelper.convertToSeconds(dayActualCapHours, dayActualCapHoursUnit);
        // Wraps this row's own figures in a ReplaceGroupData so that the same load and
        // max-quantity helpers serve plain rows and alternatives alike. The daily quantity passed
        // is dayQty multiplied by the resource quantity.
        ReplaceGroupData groupData = new ReplaceGroupData(capacityTypeEnum.getCode(), costTimeInSeconds, batchProductQty,
                dayQty.multiply(resourceQty), dayActualSupplySeconds);

        //总需要负荷
        BigDecimal totalNeedLoad = CapacityAndLoadCalHelper.calcLoad(groupData, allocateQty);
        // 分摊前日期资源剩余可用容量（从缓存中获取）
        BigDecimal before_allocate_remain_cap = dateResRemainCap.get(dataResKey) != null ? dateResRemainCap.get(dataResKey) : BigDecimal.ZERO;
        //默认值
        BigDecimal order_wait_allocate_qty = allocateQty;
        BigDecimal order_wait_load = totalNeedLoad;
        // The order is booked as fully allocated on this resource even when capacity falls short.
        // Any shortage appears only through the gap fields and the exception text, not as a
        // smaller allocated quantity.
        BigDecimal resource_act_allocate_qty = allocateQty;
        BigDecimal resource_act_allocate_load = totalNeedLoad;
        BigDecimal resource_remain_cap = BigDecimal.ZERO;
        BigDecimal resource_act_allocate_capacity = BigDecimal.ZERO;
        BigDecimal order_accumulate_qty = allocateQty;
        BigDecimal order_accumulate_load = totalNeedLoad;
        // Always zero here, because the accumulated quantity equals the whole allocation.
        BigDecimal order_remain_qty = allocateQty.subtract(order_accumulate_qty);
        BigDecimal capacity_gap = BigDecimal.ZERO;
        boolean is_capacity_gap = false;
        boolean is_replace_res = false;
        RowX  newRowx ;
        // For example, 7200 s remaining against 5400 s needed leaves 1800 s stored for the next
        // row on this resource-day. Equal values also take this branch and leave 0.
        if (before_allocate_remain_cap.compareTo(totalNeedLoad) >= 0) {//分摊前日期资源剩余可用容量 >= 待分摊量： 不涉及产能分摊
            resource_remain_cap = before_allocate_remain_cap.subtract(totalNeedLoad);
            dateResRemainCap.put(dataResKey, resource_remain_cap);//更新分摊后剩余可用产能
            resource_act_allocate_capacity = totalNeedLoad;

            //赋值
            newRowx  = RowXUtil.addField(rowX, getSourceRowMeta(), new Object[]{ID.genLongId(), seq, before_allocate_remain_cap, order_wait_allocate_qty, order_wait_load, resource_act_allocate_qty, resource_act_allocate_load, resource_remain_cap, resource_act_allocate_capacity, order_accumulate_qty, order_accumulate_load, order_remain_qty, capacity_gap, is_capacity_gap, is_replace_res });
        } else {//分摊前日期资源剩余可用容量 < 待分摊量： 涉及产能分摊
            // Shortfall case, for example 3600 s remaining against 5400 s needed. The remainder
            // becomes 0, the 3600 s are booked as the capacity actually used, and the gap is the
            // order quantity minus what calcMaxQty says 3600 s can produce.
            resource_remain_cap = BigDecimal.ZERO;//最终剩余资源产能为0
            dateResRemainCap.put(dataResKey, resource_remain_cap);//更新分摊后剩余可用产能
            resource_act_allocate_capacity = before_allocate_remain_cap;
            BigDecimal remainMaxQty = CapacityAndLoadCalHelper.calcMaxQty(groupData, before_allocate_remain_cap);//剩余产能最大做得数量
            capacity_gap = allocateQty.subtract(remainMaxQty);//产能缺口数量=分摊数量-剩余产能最大做得数量
            is_capacity_gap = true;
            String msg = rowX.getString(getSourceRowMeta().getFieldIndex("rccp_exception"));
            msg = msg == null ? "" : msg;
            // The RCCP20 text is appended on the source row before addField copies it, which is
            // how the output row carries the message.
            rowX.set(getSourceRowMeta().getFieldIndex("rccp_exception"), ExceptionInfoHelper.appendExceptionMessage(exceptionConfig,msg, "RCCP20"));
            //赋值
            newRowx  = RowXUtil.addField(rowX, getSourceRowMeta(), new Object[]{ID.genLongId(), seq, before_allocate_remain_cap, order_wait_allocate_qty, order_wait_load, resource_act_allocate_qty, resource_act_allocate_load, resource_remain_cap, resource_act_allocate_capacity, order_accumulate_qty, order_accumulate_load, order_remain_qty, capacity_gap, is_capacity_gap, is_replace_res });
        }
        return newRowx;
    }

    /**
     * 处理有替代组号的行
     *
     * @param seq                   序号
     * @param rowX               行
     * @param replaceGroups         替代组数据
     * @param dateResRemainCap      日期资源剩余可用容量
     * @param dealedReplaceGroup    处理过的替代组
     * @return 新行数据
     */
    private List<RowX> processReplaceGroupRow(int seq, RowX rowX, List<ReplaceGroupData> replaceGroups,
                                             ConcurrentHashMap<String, BigDecimal> dateResRemainCap, Set<String> dealedReplaceGroup) {
        List<RowX> allnewRowx = new ArrayList<>();
        Integer curPriority = rowX.getInteger(getSourceRowMeta().getFieldIndex("cos_entryentity_replacepriority"));
        String replaceStrategy = rowX.getString(getSourceRowMeta().getFieldIndex("cos_entryentity_replacestratege"));
        String replaceNO = rowX.getString(getSourceRowMeta().getFieldIndex("cos_entryentity_repalaceno"));//替代组号
        String org = rowX.getString(getSourceRowMeta().getFieldIndex("req_supplyorg"));
        String billNo = rowX.getString(getSourceRowMeta().getFieldIndex("req_billno"));
        String productNumber = rowX.getString(getSourceRowMeta().getFieldIndex("cos_productnumber"));
        Integer splitNo = rowX.getInteger(getSourceRowMeta().getFieldIndex("rccp_splitno"));
        // Built in the same format as in reduce, so the key recorded below matches the key reduce
        // checks before it handles later rows.
        String replaceKey = org + "_" + billNo + "_" + splitNo + "_" + productNumber + "_" + (StringUtils.isEmpty(replaceNO) ? "" : replaceNO);
        // 1、按照优先级对替代组号进行分组:分组相同的按照同优先级处理
        Map<Integer, List<ReplaceGroupData>> priorityReplaceGroups = replaceGroups.stream()
                .filter(k -> k.getAlternativeGroup().equals(replaceNO))
                .collect(Collectors.groupingBy(
                        ReplaceGroupData::getAlternativePriority,
                        () -> new TreeMap<>(Comparator.naturalOrder()),
                        Collectors.toList()
                ));

        //2、检查当前行是否是最优资源(最高优先级)
         int maxPriority = priorityReplaceGroups.keySet().stream().min(Comparator.naturalOrder()).orElse(-1);
         // Only the best-priority row drives allocation; every other alternative row returns an
         // empty list here. When alternatives are considered, reduce also skips those rows once
         // the group key has been recorded.
         if (curPriority != maxPriority) {//当前行不是最优资源，跳过
             return allnewRowx;
         }
        //3、检查是否启用替代资源：不启用，则不替代处理，直接输出主资源
        if (!evaluationParam.getConsiderAlternativeResource()) {
            // With alternatives switched off, the row is allocated like a plain row and the group
            // key is not recorded. Every other row of the group therefore still reaches this
            // method and returns empty at the priority check.
            allnewRowx.add(processNonReplaceRow(seq, rowX, dateResRemainCap));//产能分摊就直接在处理行里面处理
            return allnewRowx;
        }
        //4、将替代组号加入已处理集合，表示该组已被处理
        dealedReplaceGroup.add(replaceKey);

        //5、混合替代 or 完整替代
        if (ReplaceStrategyType.MIX_REPLACE.getCode().equals(replaceStrategy)) {
            // The mixed strategy may split the quantity across levels. Any other strategy code,
            // including an empty one, uses the all-batch strategy, where one level has to take the
            // whole order.
            allnewRowx.addAll(doMixedReplaceGroup(seq, rowX, priorityReplaceGroups, dateResRemainCap));
        } else {
            allnewRowx.addAll(doAllBatchReplaceGroup(seq, rowX, priorityReplaceGroups, dateResRemainCap));
        }

        return allnewRowx;
    }

    /**
     * 处理全批量替代的替代组
     *
     * @param seq                   输出行序号
     * @param rowX               源行数据
     * @param priorityReplaceGroups 按照优先级分组后的替代组数据
     * @param dateResRemainCap      日期资源剩余可用容量
     */
    private List<RowX> doAllBatchReplaceGroup(int seq, RowX rowX, Map<Integer, List<ReplaceGroupData>> priorityReplaceGroups, ConcurrentHashMap<String, BigDecimal> dateResRemainCap) {
        // rowSeq numbers this method's rows, starting at the seq passed in by reduce.
        int rowSeq = seq;
        List<RowX> allNewRowX = new ArrayList<>();
        // The whole order quantity has to fit on every resource of one level. The first level that
        // fits takes all of it, and worse levels are not visited after that.
        BigDecimal allocateQty = rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("rccp_orderqty"));//订单:分摊数量
        int maxPriority = priorityReplaceGroups.keySet().stream().min(Comparator.naturalOrder()).orElse(-1);
        int lastPriority = priorityReplaceGroups.keySet().stream().max(Comparator.naturalOrder()).orElse(-1);
        //优先级作用：当前同一个优先级数据可以有多条行，优先级低的数据先分摊；其次优先级相同的行如果有多个，先遍历到的行数据先计算。
        boolean assigned = false;       //标记产能是否被分摊，即同优先级的替代数据是否可用
        // Keeps, per level, the smallest quantity its resources can produce. Only the best level's
        // entry is read afterwards, to compute the gap in the fallback.
        Map<Integer, BigDecimal> priorityMiniQty = new HashMap<>();//同优先级组：最小可做数量
        for (Map.Entry<Integer, List<ReplaceGroupData>> entry : priorityReplaceGroups.entrySet()) {
            int priority = entry.getKey();
            List<ReplaceGroupData> priorityDataList = entry.getValue();
            // assigned is set by a level that fit. Checking it at the top of the next iteration
            // stops the walk after that level.
            if (assigned) { //已经分配过资源,则分摊完成
                break;
            }
            //---------检查当前优先级是否满足产能需求---------
            boolean allEnough = true;//标记当前优先级下替代组数据是否足够
            Map<ReplaceGroupData, BigDecimal> maxQtyMap = new HashMap<>(priorityDataList.size());//标记当前优先级下替代组数据最大做得数量
            for (ReplaceGroupData replaceGroupData : priorityDataList) {//遍历当前优先级下的每个替代组
                String cacheKey = formatDay(replaceGroupData.getEvalDate()) + "_" + replaceGroupData.getResourceNumber();
                BigDecimal remainCap = dateResRemainCap.get(cacheKey);  //当前资源日期的剩余可用容量
                //不连续计算：最大可做订单数量为0
                if (!replaceGroupData.isContinueCal()) {
                    //对于不连续资源日期,设置最大数量为0，强制触发不足分支
                    maxQtyMap.put(replaceGroupData, BigDecimal.ZERO);
                    // A resource-day outside continued calculation can produce nothing, so its
                    // level can never take the batch.
                    allEnough = false;
                    continue;
                }
                //根据日期剩余产能,算出最大可做数量
                BigDecimal maxQty = CapacityAndLoadCalHelper.calcMaxQty(replaceGroupData, remainCap);
                maxQtyMap.put(replaceGroupData, maxQty);
                //比较最大可做量与订单分摊数量,获取最大可做数量
                if (allocateQty.compareTo(maxQty) > 0) {//如果待分摊数量大于资源最大可做量,则标记为产能不足
                    // For example, an order of 100 with resources able to make 120 and 80 fails
                    // the level, because 80 is less than 100. Quantities are compared here, not
                    // seconds.
                    allEnough = false;
                }
            }
            // A non-continue resource contributes 0, so such a level records 0 as its minimum.
            BigDecimal minQty = maxQtyMap.values().stream().min(BigDecimal::compareTo).orElse(BigDecimal.ZERO);//获取该优先级下替代组数据的最小可做数量
            priorityMiniQty.put(priority, minQty);

            //---------某优先级下 产能不足的处理逻辑---------
            if (!allEnough) {
                // The last level is the largest priority number. Its failure rows keep the plain
                // exception text, because the fallback rows below carry the final RCCP19 note.
                boolean isLastLevel = (priority == lastPriority);  //当前优先级下资源不满足需求确认是否已经是最后一级
                for (ReplaceGroupData replaceGroupData : priorityDataList) {
                    // Failure rows use up nothing. They report the resource-day's remaining
                    // seconds unchanged and zero allocation, so the attempt still shows in the
                    // output.
                    BigDecimal oldCap = BigDecimal.ZERO;
                    if (!replaceGroupData.isContinueCal() || replaceGroupData.getEvalDate() == null) {
                        oldCap = BigDecimal.ZERO;
                    } else {
                        String cacheKey = formatDay(replaceGroupData.getEvalDate()) + "_" + replaceGroupData.getResourceNumber();
                        oldCap = dateResRemainCap.get(cacheKey);     //当前资源日期的原剩余可用容量
                    }
                    //before_allocate_remain_cap 分摊前剩余可用容量：
                    if (oldCap == null){
                        oldCap =  BigDecimal.ZERO;
                    }
                    // A negative remainder is shown as zero.
                    oldCap = oldCap.compareTo(BigDecimal.ZERO) >= 0 ? oldCap : BigDecimal.ZERO;
                    BigDecimal allocateLoad = CapacityAndLoadCalHelper.calcLoad(replaceGroupData, allocateQty);
                    BigDecimal before_allocate_remain_cap = oldCap; //分摊前剩余可用容量
                    BigDecimal order_wait_allocate_qty = allocateQty; //订单待分摊数量
                    BigDecimal order_wait_load = allocateLoad;          //订单待分摊负荷
                    BigDecimal resource_act_allocate_qty = BigDecimal.ZERO;
                    BigDecimal resource_act_allocate_load = BigDecimal.ZERO;
                    BigDecimal resource_remain_cap = oldCap;
                    BigDecimal resource_act_allocate_capacity = BigDecimal.ZERO;
                    BigDecimal order_accumulate_qty = BigDecimal.ZERO; //订单累计分摊完成数量
                    BigDecimal order_accumulate_load = BigDecimal.ZERO; //订单累计分摊完成负荷
                    BigDecimal order_remain_qty = allocateQty; //订单剩余分摊完成数量
                    BigDecimal capacity_gap = BigDecimal.ZERO; //产能缺口数量
                    boolean is_capacity_gap = false;   //是否产能缺口
                    // True for every level except the best one.
                    boolean is_replace_res = maxPriority != priority;
                    //判断是否最后一个替代组 & 最后一个替代组资源产能不足的放最优资源上。 目的：集中报最后一个替代组的缺入
                    if(!isLastLevel){
                        // The exception is set on the source row just before each addField copies
                        // it, so each output row takes its own alternative's message. RCCP17 marks
                        // a level that could not take the batch.
                        rowX.set(getSourceRowMeta().getFieldIndex("rccp_exception"),ExceptionInfoHelper.appendExceptionMessage(exceptionConfig, replaceGroupData.getException(), "RCCP17"));
                    }else{
                        rowX.set(getSourceRowMeta().getFieldIndex("rccp_exception"),replaceGroupData.getException());
                    }
                    RowX newRowX = RowXUtil.addField(rowX, getSourceRowMeta(), new Object[]{
                            ID.genLongId(), rowSeq++, before_allocate_remain_cap, order_wait_allocate_qty, order_wait_load, resource_act_allocate_qty,
                            resource_act_allocate_load, resource_remain_cap, resource_act_allocate_capacity, order_accumulate_qty,
                            order_accumulate_load, order_remain_qty, capacity_gap, is_capacity_gap, is_replace_res});
                    // 赋值
                    newRowX.set(getSourceRowMeta().getFieldIndex("cos_entryentity_resourcenumber"), replaceGroupData.getResourceNumber());
                    newRowX.set(getSourceRowMeta().getFieldIndex("cos_entryentity_resourcename"), replaceGroupData.getResourceName());
                    newRowX.set(getSourceRowMeta().getFieldIndex("cos_entryentity_resourcetype"), replaceGroupData.getResourceType());
                    newRowX.set(getSourceRowMeta().getFieldIndex("cos_entryentity_replacepriority"), replaceGroupData.getAlternativePriority());
                    newRowX.set(getSourceRowMeta().getFieldIndex("cos_entryentity_resourceid"), replaceGroupData.getResourceId());
                    newRowX.set(getSourceRowMeta().getFieldIndex("rccp_resource_total_capacity"), replaceGroupData.getDayActualSupplySeconds());
                    newRowX.set(getSourceRowMeta().getFieldIndex("rccp_eval_date"), replaceGroupData.getEvalDate());
                    newRowX.set(getSourceRowMeta().getFieldIndex("rccp_is_continue_cal"), replaceGroupData.isContinueCal());
                    allNewRowX.add(newRowX);
                }
                // Moves to the next worse level. Nothing has been used up at this level.
                continue; // 继续下一个优先级
            }

            //---------某优先级下 资源产能足够的处理逻辑---------
            for (ReplaceGroupData replaceGroupData : priorityDataList) {
                //更新分摊前负荷
                BigDecimal allocateLoad = CapacityAndLoadCalHelper.calcLoad(replaceGroupData, allocateQty);
                // 更新资源可用产能 = 原可用量 - 本次分摊负荷（用于其他订单预估）
                String cacheKey = formatDay(replaceGroupData.getEvalDate()) + "_" + replaceGroupData.getResourceNumber();
                // Every resource of a fitting level is charged the full load of the order, each at
                // its own rate through calcLoad.
                BigDecimal oldCap = dateResRemainCap.get(cacheKey);
                // 防止oldCap为null或负值，强制重置为ZERO，后续使用更加安全
                if (oldCap == null || oldCap.compareTo(BigDecimal.ZERO) < 0) {
                    oldCap = BigDecimal.ZERO;
                }
                BigDecimal newCap = oldCap.subtract(allocateLoad);
                // 防止新容量为负值，若为负，强制为0，禁止产能无限被压缩。 resource_remain_cap不会无限压缩
                newCap = newCap.compareTo(BigDecimal.ZERO) >= 0 ? newCap : BigDecimal.ZERO;
                // Storing the new remainder makes it visible to later rows of the group that use
                // the same resource-day.
                dateResRemainCap.put(cacheKey, newCap);
                BigDecimal before_allocate_remain_cap = oldCap; //分摊前剩余可用容量
                BigDecimal order_wait_allocate_qty = allocateQty; //订单待分摊数量
                BigDecimal order_wait_load = allocateLoad;          //订单待分摊负荷
                BigDecimal resource_act_allocate_qty = allocateQty;
                BigDecimal resource_act_allocate_load = allocateLoad;
                BigDecimal resource_remain_cap = newCap;
                BigDecimal resource_act_allocate_capacity = allocateLoad;
                BigDecimal order_accumulate_qty = allocateQty; //订单累计分摊完成数量
                BigDecimal order_accumulate_load = allocateLoad; //订单累计分摊完成负荷
                BigDecimal order_remain_qty =  allocateQty.subtract(order_accumulate_qty); //订单剩余分摊完成数量
                BigDecimal capacity_gap = BigDecimal.ZERO; //产能缺口数量
                boolean is_capacity_gap = false;   //是否产能缺口
                boolean is_replace_res = maxPriority != priority;
                //产能足够，直接使用原异常信息
                rowX.set(getSourceRowMeta().getFieldIndex("rccp_exception"),replaceGroupData.getException());
                RowX newRowX = RowXUtil.addField(rowX, getSourceRowMeta(), new Object[]{
                        ID.genLongId(), rowSeq++, before_allocate_remain_cap, order_wait_allocate_qty, order_wait_load, resource_act_allocate_qty,
                        resource_act_allocate_load, resource_remain_cap, resource_act_allocate_capacity, order_accumulate_qty,
                        order_accumulate_load, order_remain_qty, capacity_gap, is_capacity_gap, is_replace_res});
                // 赋值
                newRowX.set(getSourceRowMeta().getFieldIndex("cos_entryentity_resourcenumber"), replaceGroupData.getResourceNumber());
                newRowX.set(getSourceRowMeta().getFieldIndex("cos_entryentity_resourcename"), replaceGroupData.getResourceName());
                newRowX.set(getSourceRowMeta().getFieldIndex("cos_entryentity_resourcetype"), replaceGroupData.getResourceType());
                newRowX.set(getSourceRowMeta().getFieldIndex("cos_entryentity_replacepriority"), replaceGroupData.getAlternativePriority());
                newRowX.set(getSourceRowMeta().getFieldIndex("cos_entryentity_resourceid"), replaceGroupData.getResourceId());
                newRowX.set(getSourceRowMeta().getFieldIndex("rccp_resource_total_capacity"), replaceGroupData.getDayActualSupplySeconds());
                newRowX.set(getSourceRowMeta().getFieldIndex("rccp_eval_date"), replaceGroupData.getEvalDate());
                newRowX.set(getSourceRowMeta().getFieldIndex("rccp_is_continue_cal"), replaceGroupData.isContinueCal());
                allNewRowX.add(newRowX);
                // Set inside the loop but read only at the start of the next level, so every
                // resource of this level is still charged.
                assigned = true;
            }
        }

        //已经遍历所有优先级，但是产能都不足
        if (!assigned && maxPriority != -1) {
            List<ReplaceGroupData> maxPriorityData =  priorityReplaceGroups.get(maxPriority);//获取最大优先级的替代组数据
            BigDecimal maxPriorityMinQty = priorityMiniQty.get(maxPriority);//获取最大优先级下替代组数据的最小可做数量
            if(maxPriorityMinQty == null){
                maxPriorityMinQty = BigDecimal.ZERO;
            }
            for (ReplaceGroupData replaceGroupData :  maxPriorityData){
                //更新分摊前负荷
                BigDecimal allocateLoad = CapacityAndLoadCalHelper.calcLoad(replaceGroupData, allocateQty);
                // 更新资源可用产能 = 原可用量 - 本次分摊负荷（用于其他订单预估）
                String cacheKey = formatDay(replaceGroupData.getEvalDate()) + "_" + replaceGroupData.getResourceNumber();
                BigDecimal oldCap = dateResRemainCap.get(cacheKey);
                // 防止oldCap为null或负值，强制重置为ZERO，后续使用更加安全
                if (oldCap == null || oldCap.compareTo(BigDecimal.ZERO) < 0) {
                    oldCap = BigDecimal.ZERO;
                }
                BigDecimal newCap = oldCap.subtract(allocateLoad);
                // 防止新容量为负值，若为负，强制为0，禁止产能无限被压缩。 resource_remain_cap不会无限压缩
                newCap = newCap.compareTo(BigDecimal.ZERO) >= 0 ? newCap : BigDecimal.ZERO;
                dateResRemainCap.put(cacheKey, newCap);
                BigDecimal before_allocate_remain_cap = oldCap; //分摊前剩余可用容量
                BigDecimal order_wait_allocate_qty = allocateQty; //订单待分摊数量
                BigDecimal order_wait_load =allocateLoad;          //订单待分摊负荷
                BigDecimal resource_act_allocate_qty = allocateQty;
                BigDecimal resource_act_allocate_load = allocateLoad;
                BigDecimal resource_remain_cap = newCap;
                //已用产能有两种情况：1.产能为0：0 ；2.产能不为0：已用产能等于可做量capacity
                BigDecimal resource_act_allocate_capacity = oldCap.compareTo(allocateLoad) >= 0 ? allocateLoad : oldCap;
                BigDecimal order_accumulate_qty = allocateQty; //订单累计分摊完成数量
                BigDecimal order_accumulate_load = allocateLoad; //订单累计分摊完成负荷
                BigDecimal order_remain_qty = allocateQty.subtract(order_accumulate_qty); //订单剩余分摊数量
                // For example, an order of 100 with a best-level minimum of 40 gives a gap of 60.
                // If any best-level resource was outside continued calculation, its 0 makes the
                // gap the whole 100.
                BigDecimal capacity_gap = allocateQty.subtract( maxPriorityMinQty);  //产能缺口数量:订单需要的数量 - 最优优先级的最小可做数量
                boolean is_capacity_gap = true;   //是否产能缺口
                // The rows sit on the main resources, so they are not flagged as replacements even
                // though alternatives were tried.
                boolean is_replace_res = false;
                //最后一个替代组资源产能不足的放最优资源上（因为这里是产能maxPriority都不足，所以报RCCP19）
                rowX.set(getSourceRowMeta().getFieldIndex("rccp_exception"),ExceptionInfoHelper.appendExceptionMessage(exceptionConfig, replaceGroupData.getException(), "RCCP19"));
                RowX newRowX = RowXUtil.addField(rowX, getSourceRowMeta(), new Object[]{
                        ID.genLongId(), rowSeq++, before_allocate_remain_cap, order_wait_allocate_qty, order_wait_load, resource_act_allocate_qty,
                        resource_act_allocate_load, resource_remain_cap, resource_act_allocate_capacity, order_accumulate_qty,
                        order_accumulate_load, order_remain_qty, capacity_gap, is_capacity_gap, is_replace_res});
                // 赋值
                newRowX.set(getSourceRowMeta().getFieldIndex("cos_entryentity_resourcenumber"), replaceGroupData.getResourceNumber());
                newRowX.set(getSourceRowMeta().getFieldIndex("cos_entryentity_resourcename"), replaceGroupData.getResourceName());
                newRowX.set(getSourceRowMeta().getFieldIndex("cos_entryentity_resourcetype"), replaceGroupData.getResourceType());
                newRowX.set(getSourceRowMeta().getFieldIndex("cos_entryentity_replacepriority"), replaceGroupData.getAlternativePriority());
                newRowX.set(getSourceRowMeta().getFieldIndex("cos_entryentity_resourceid"), replaceGroupData.getResourceId());
                newRowX.set(getSourceRowMeta().getFieldIndex("rccp_resource_total_capacity"), replaceGroupData.getDayActualSupplySeconds());
                newRowX.set(getSourceRowMeta().getFieldIndex("rccp_eval_date"), replaceGroupData.getEvalDate());
                newRowX.set(getSourceRowMeta().getFieldIndex("rccp_is_continue_cal"), replaceGroupData.isContinueCal());
                allNewRowX.add(newRowX);
            }
        }
        return allNewRowX;
    }

    /**
     * 处理混合替代的替代组
     *
     * @param seq                   替代组序号
     * @param rowX               行
     * @param priorityReplaceGroups 替代组数据
     * @param dateResRemainCap      日期资源剩余可用容量
     */
    private List<RowX> doMixedReplaceGroup(int seq, RowX rowX, Map<Integer, List<ReplaceGroupData>> priorityReplaceGroups, ConcurrentHashMap<String, BigDecimal> dateResRemainCap) {
        int rowSeq = seq;
        List<RowX> allNewRowX = new ArrayList<>();
        // Each level takes as much as its weakest resource can make, and the rest moves on to the
        // next level. remainQty tracks what is still unplaced.
        BigDecimal orderQty = rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("rccp_orderqty"));//订单总数量
        BigDecimal remainQty = orderQty;                          //剩余需要分摊的数量
        int maxPriority = priorityReplaceGroups.keySet().stream().min(Comparator.naturalOrder()).orElse(-1);
        int lastPriority = priorityReplaceGroups.keySet().stream().max(Comparator.naturalOrder()).orElse(-1);
        // Running load over every allocating row this call emits, summed over all resources of
        // every level, not per resource.
        BigDecimal order_accumulate_load = BigDecimal.ZERO;       // 当前累计耗时
        //优先级作用：当前同一个优先级数据可以有多条行，优先级低的数据先分摊；其次优先级相同的行如果有多个，先遍历到的行数据先计算。
        for (Map.Entry<Integer, List<ReplaceGroupData>> entry : priorityReplaceGroups.entrySet()) {
            int priority = entry.getKey();
            List<ReplaceGroupData> priorityDataList = entry.getValue();
            // 如果剩余数量为0或负数，跳出循环（优先级低的替代组不计算了）
            if (remainQty.compareTo(BigDecimal.ZERO) <= 0) {
               // Once everything is placed, worse levels emit no rows at all.
               break;
            }
            //---------检查当前优先级是否满足产能需求---------
            Map<ReplaceGroupData, BigDecimal> maxQtyMap = new HashMap<>(priorityDataList.size());//标记当前优先级下替代组数据最大做得数量
            //分摊过程：取当前优先级下看每个替代组当前做的最大量，取最小值，即为当前替代组可以分摊的数量（比如：最小值为A资源可以做的最大数量，如果分摊数量超出了A，就会有一部分不能在当前优先级做，需要继续向下一个优先级找资源）
            for (ReplaceGroupData replaceGroupData : priorityDataList) {
                String cacheKey = formatDay(replaceGroupData.getEvalDate()) + "_" + replaceGroupData.getResourceNumber();
                // Read fresh for each level, because a better level or an earlier row may already
                // have reduced this resource-day.
                BigDecimal remainCap = dateResRemainCap.get(cacheKey);         // ← 每次循环重新获取当前可用产能
                //不连续计算：最大可做订单数量为0
                if (!replaceGroupData.isContinueCal()) {
                    //对于不连续资源日期,设置最大数量为0
                    maxQtyMap.put(replaceGroupData, BigDecimal.ZERO);
                    // A non-continue resource forces the level minimum to 0, which sends the whole
                    // level to the failure branch below.
                    continue;
                }
                // 获取该资源在该日期的剩余容量（秒），根据剩余容量算出最大可做数量
                maxQtyMap.put(replaceGroupData, CapacityAndLoadCalHelper.calcMaxQty(replaceGroupData, remainCap));
            }
            // 当前优先级下各资源最大可做数量中的最小值
            BigDecimal minQty = maxQtyMap.values().stream().min(BigDecimal::compareTo).orElse(BigDecimal.ZERO);

            //---------某优先级下 产能不足的处理逻辑---------
            if (minQty.compareTo(BigDecimal.ZERO) <= 0) {
                // Applies when even one resource of the level can make nothing. The level then
                // allocates nothing, emits zero-allocation rows, and passes the remainder on
                // unchanged.
                boolean isLastLevel = (priority == lastPriority);
                for (ReplaceGroupData replaceGroupData : priorityDataList) {
                    BigDecimal oldCap = BigDecimal.ZERO;
                    if (!replaceGroupData.isContinueCal() || replaceGroupData.getEvalDate() == null) {
                        oldCap = BigDecimal.ZERO;
                    } else {
                        String cacheKey = formatDay(replaceGroupData.getEvalDate()) + "_" + replaceGroupData.getResourceNumber();
                        oldCap = dateResRemainCap.get(cacheKey);     //当前资源日期的原剩余可用容量
                    }
                    //before_allocate_remain_cap 分摊前剩余可用容量：
                    if (oldCap == null){
                        oldCap =  BigDecimal.ZERO;
                    }
                    oldCap = oldCap.compareTo(BigDecimal.ZERO) >= 0 ? oldCap : BigDecimal.ZERO;
                    // The load shown on a failure row is what the still-unplaced remainder would
                    // take on this resource.
                    BigDecimal allocateLoad = CapacityAndLoadCalHelper.calcLoad(replaceGroupData, remainQty);
                    BigDecimal before_allocate_remain_cap = oldCap; // 分摊前剩余可用容量（当前资源当天全部容量）
                    BigDecimal order_wait_allocate_qty = remainQty; //待分摊（=剩余需要分摊的数量）不受替代优先级影响
                    BigDecimal order_wait_load = allocateLoad;      //待分摊负荷（剩余需要分摊的数量换算的耗时）
                    BigDecimal resource_act_allocate_qty = BigDecimal.ZERO;
                    BigDecimal resource_act_allocate_load = BigDecimal.ZERO;
                    BigDecimal resource_remain_cap = oldCap;
                    BigDecimal resource_act_allocate_capacity = BigDecimal.ZERO;
                    // The quantity already placed by better levels; for example, an order of 100
                    // with 40 still remaining shows 60.
                    BigDecimal order_accumulate_qty = orderQty.subtract(remainQty);  //订单累计分摊完成数量
                    BigDecimal order_remain_qty = remainQty;                         //订单剩余分摊完成数量
                    BigDecimal capacity_gap = BigDecimal.ZERO;                   //产能缺口数量：当前优先级不够，不算缺口
                    boolean is_capacity_gap = false;   //是否产能缺口
                    boolean is_replace_res =  maxPriority != priority;
                    //判断是否最后一个替代组 & 最后一个替代组资源产能不足的放最优资源上。 目的：集中报最后一个替代组的缺入
                    if(!isLastLevel){
                        rowX.set(getSourceRowMeta().getFieldIndex("rccp_exception"),ExceptionInfoHelper.appendExceptionMessage(exceptionConfig, replaceGroupData.getException(), "RCCP18"));
                    }else{
                        rowX.set(getSourceRowMeta().getFieldIndex("rccp_exception"),replaceGroupData.getException());
                    }
                    RowX newRowX = RowXUtil.addField(rowX, getSourceRowMeta(), new Object[]{
                            ID.genLongId(), rowSeq++, before_allocate_remain_cap, order_wait_allocate_qty, order_wait_load, resource_act_allocate_qty,
                            resource_act_allocate_load, resource_remain_cap, resource_act_allocate_capacity, order_accumulate_qty,
                            order_accumulate_load, order_remain_qty, capacity_gap, is_capacity_gap, is_replace_res});
                    // 赋值
                    newRowX.set(getSourceRowMeta().getFieldIndex("cos_entryentity_resourcenumber"), replaceGroupData.getResourceNumber());
                    newRowX.set(getSourceRowMeta().getFieldIndex("cos_entryentity_resourcename"), replaceGroupData.getResourceName());
                    newRowX.set(getSourceRowMeta().getFieldIndex("cos_entryentity_resourcetype"), replaceGroupData.getResourceType());
                    newRowX.set(getSourceRowMeta().getFieldIndex("cos_entryentity_replacepriority"), replaceGroupData.getAlternativePriority());
                    newRowX.set(getSourceRowMeta().getFieldIndex("cos_entryentity_resourceid"), replaceGroupData.getResourceId());
                    newRowX.set(getSourceRowMeta().getFieldIndex("rccp_resource_total_capacity"), replaceGroupData.getDayActualSupplySeconds());
                    newRowX.set(getSourceRowMeta().getFieldIndex("rccp_eval_date"), replaceGroupData.getEvalDate());
                    newRowX.set(getSourceRowMeta().getFieldIndex("rccp_is_continue_cal"), replaceGroupData.isContinueCal());
                    allNewRowX.add(newRowX);
                }
                continue;
            }
            //---------某优先级下 资源产能足够的处理逻辑---------
            //这一轮循环，分摊 = min(最小的那个产能, 剩余数量)
            BigDecimal allocQty = minQty.min(remainQty);
            // Every resource of the level is charged the same allocQty, each at its own rate.
            for (ReplaceGroupData replaceGroupData : priorityDataList) {
                //更新分摊前负荷
                BigDecimal allocateLoad = CapacityAndLoadCalHelper.calcLoad(replaceGroupData, allocQty);
                // 更新资源可用产能 = 原可用量 - 本次分摊负荷（用于其他订单预估）
                String cacheKey = formatDay(replaceGroupData.getEvalDate()) + "_" + replaceGroupData.getResourceNumber();
                BigDecimal oldCap = dateResRemainCap.get(cacheKey);
                // 防止oldCap为null或负值，强制重置为ZERO，后续使用更加安全
                if (oldCap == null || oldCap.compareTo(BigDecimal.ZERO) < 0) {
                    oldCap = BigDecimal.ZERO;
                }
                BigDecimal newCap = oldCap.subtract(allocateLoad);
                // 防止新容量为负值，若为负，强制为0，禁止产能无限被压缩
                newCap = newCap.compareTo(BigDecimal.ZERO) >= 0 ? newCap : BigDecimal.ZERO;
                dateResRemainCap.put(cacheKey, newCap);  // 更新当前资源的剩余可用产能/秒
                BigDecimal before_allocate_remain_cap = oldCap;  // 分摊前剩余可用容量
                BigDecimal order_wait_allocate_qty = remainQty;  // 剩余需要分摊的数量，不受替代优先级影响
                // Load for the whole remainder before this level, at this resource's rate.
                BigDecimal order_wait_load = CapacityAndLoadCalHelper.calcLoad(replaceGroupData, remainQty); // 剩余需要分摊的数量换算的耗时
                BigDecimal resource_act_allocate_qty = allocQty; //本次分摊数量
                BigDecimal resource_act_allocate_load = allocateLoad; //本次分摊的耗时
                BigDecimal resource_remain_cap = newCap; //剩余可用产能
                BigDecimal resource_act_allocate_capacity = oldCap.compareTo(allocateLoad) >= 0 ? allocateLoad : oldCap; //资源实际分摊产能（本次分摊占了部分容量）
                // What was placed before this level plus this level's share. For example, an order
                // of 100 with 40 remaining and a share of 30 shows 90.
                BigDecimal order_accumulate_qty = orderQty.subtract(remainQty).add(allocQty); //订单累计完成分摊数量（本次分摊完的数量加上之前已经分摊完的数量）
                order_accumulate_load = order_accumulate_load.add(allocateLoad);  //累加耗时
                BigDecimal order_remain_qty = remainQty.subtract(resource_act_allocate_qty); //订单剩余需要分摊的数量（剩余数量-本次分摊完的数量）
                BigDecimal capacity_gap = BigDecimal.ZERO;//产能缺口数量
                boolean is_capacity_gap = false;
                boolean is_replace_res = maxPriority != priority;

                // 判断最后替代组资源产能不足的情况
                String originalException = replaceGroupData.getException();
                BigDecimal remainingDemand = remainQty.subtract(resource_act_allocate_qty);
                boolean isLastLevel = (priority == lastPriority);
                // RCCP18 marks a row whose level placed only part of what remained, except at the
                // last level, where the fallback rows carry RCCP19 instead.
                String finalException = (remainingDemand.compareTo(BigDecimal.ZERO) > 0 && !isLastLevel)
                        ? ExceptionInfoHelper.appendExceptionMessage(exceptionConfig, originalException, "RCCP18")
                        : originalException;

                rowX.set(getSourceRowMeta().getFieldIndex("rccp_exception"), finalException);
                RowX newRowX = RowXUtil.addField(rowX, getSourceRowMeta(), new Object[]{
                        ID.genLongId(), rowSeq++, before_allocate_remain_cap, order_wait_allocate_qty, order_wait_load, resource_act_allocate_qty,
                        resource_act_allocate_load, resource_remain_cap, resource_act_allocate_capacity, order_accumulate_qty,
                        order_accumulate_load, order_remain_qty, capacity_gap, is_capacity_gap, is_replace_res});
                newRowX.set(getSourceRowMeta().getFieldIndex("cos_entryentity_resourcenumber"), replaceGroupData.getResourceNumber());
                newRowX.set(getSourceRowMeta().getFieldIndex("cos_entryentity_resourcename"), replaceGroupData.getResourceName());
                newRowX.set(getSourceRowMeta().getFieldIndex("cos_entryentity_resourcetype"), replaceGroupData.getResourceType());
                newRowX.set(getSourceRowMeta().getFieldIndex("cos_entryentity_replacepriority"), replaceGroupData.getAlternativePriority());
                newRowX.set(getSourceRowMeta().getFieldIndex("cos_entryentity_resourceid"), replaceGroupData.getResourceId());
                newRowX.set(getSourceRowMeta().getFieldIndex("rccp_resource_total_capacity"), replaceGroupData.getDayActualSupplySeconds());
                newRowX.set(getSourceRowMeta().getFieldIndex("rccp_eval_date"), replaceGroupData.getEvalDate());
                newRowX.set(getSourceRowMeta().getFieldIndex("rccp_is_continue_cal"), replaceGroupData.isContinueCal());
                allNewRowX.add(newRowX);
            }
            // Reduced once per level, after all of its resources were charged, because they all
            // share the same quantity.
            remainQty = remainQty.subtract(allocQty);   //更新当前优先级数据分摊完成后剩余的数量
        }

        //已经遍历所有优先级，但是产能都不足，剩余数量放到最优优先级的资源上，记为缺口
        if(remainQty.compareTo(BigDecimal.ZERO) > 0){
            // Whatever no level could place is put onto the best level's resources as a capacity
            // gap, charging their remaining seconds down to no less than zero.
            List<ReplaceGroupData> maxPriorityData =  priorityReplaceGroups.get(maxPriority);
            for (ReplaceGroupData replaceGroupData :  maxPriorityData){
                //更新分摊前负荷
                BigDecimal allocateLoad = CapacityAndLoadCalHelper.calcLoad(replaceGroupData, remainQty);
                // 更新资源可用产能 = 原可用量 - 本次分摊负荷（用于其他订单预估）
                String cacheKey = formatDay(replaceGroupData.getEvalDate()) + "_" + replaceGroupData.getResourceNumber();
                BigDecimal oldCap = dateResRemainCap.get(cacheKey);
                // 防止oldCap为null或负值，强制重置为ZERO，后续使用更加安全
                if (oldCap == null || oldCap.compareTo(BigDecimal.ZERO) < 0) {
                    oldCap = BigDecimal.ZERO;
                }
                BigDecimal newCap = oldCap.subtract(allocateLoad);
                // 防止新容量为负值，若为负，强制为0，禁止产能无限被压缩
                newCap = newCap.compareTo(BigDecimal.ZERO) >= 0 ? newCap : BigDecimal.ZERO;
                dateResRemainCap.put(cacheKey, newCap);
                BigDecimal before_allocate_remain_cap = oldCap; // 分摊前剩余容量
                BigDecimal order_wait_allocate_qty = remainQty; // 待分摊数量
                BigDecimal order_wait_load = CapacityAndLoadCalHelper.calcLoad(replaceGroupData, remainQty);          // 待分摊负荷
                BigDecimal resource_act_allocate_qty = remainQty; // 实际分摊数量
                BigDecimal resource_act_allocate_load = allocateLoad; // 实际分摊负荷
                BigDecimal resource_remain_cap = newCap; // 分摊后剩余容量
                BigDecimal resource_act_allocate_capacity = oldCap.compareTo(allocateLoad) >= 0 ? allocateLoad : oldCap; // 资源实际分摊产能
                // Equals the full order quantity, since it is the part already placed plus the
                // remainder booked here.
                BigDecimal order_accumulate_qty = orderQty.subtract(remainQty).add(remainQty); // 累计分摊数量
                order_accumulate_load = order_accumulate_load.add(allocateLoad);               // 累计分摊负荷
                BigDecimal order_remain_qty = remainQty.subtract(resource_act_allocate_qty);   // 剩余待分摊数量
                // For example, an order of 100 with 90 placed by the levels gives a gap of 10 on
                // each best-level row.
                BigDecimal capacity_gap = remainQty;  //更新为剩余需要分摊的数量
                boolean is_capacity_gap = true;
                boolean is_replace_res = false;
                //最后一个替代组资源产能不足的放最优资源上。 目的：集中报最后一个替代组的缺入
                rowX.set(getSourceRowMeta().getFieldIndex("rccp_exception"),ExceptionInfoHelper.appendExceptionMessage(exceptionConfig, replaceGroupData.getException(), "RCCP19"));
                RowX newRowX = RowXUtil.addField(rowX, getSourceRowMeta(), new Object[]{
                        ID.genLongId(), rowSeq++, before_allocate_remain_cap, order_wait_allocate_qty, order_wait_load, resource_act_allocate_qty,
                        resource_act_allocate_load, resource_remain_cap, resource_act_allocate_capacity, order_accumulate_qty,
                        order_accumulate_load, order_remain_qty, capacity_gap, is_capacity_gap, is_replace_res});
                newRowX.set(getSourceRowMeta().getFieldIndex("cos_entryentity_resourcenumber"), replaceGroupData.getResourceNumber());
                newRowX.set(getSourceRowMeta().getFieldIndex("cos_entryentity_resourcename"), replaceGroupData.getResourceName());
                newRowX.set(getSourceRowMeta().getFieldIndex("cos_entryentity_resourcetype"), replaceGroupData.getResourceType());
                newRowX.set(getSourceRowMeta().getFieldIndex("cos_entryentity_replacepriority"),replaceGroupData.getAlternativePriority());
                newRowX.set(getSourceRowMeta().getFieldIndex("cos_entryentity_resourceid"), replaceGroupData.getResourceId());
                newRowX.set(getSourceRowMeta().getFieldIndex("rccp_resource_total_capacity"),replaceGroupData.getDayActualSupplySeconds());
                newRowX.set(getSourceRowMeta().getFieldIndex("rccp_eval_date"), replaceGroupData.getEvalDate());
                newRowX.set(getSourceRowMeta().getFieldIndex("rccp_is_continue_cal"),replaceGroupData.isContinueCal());
                allNewRowX.add(newRowX);
            }
        }
        return allNewRowX;
    }

    /**
     * Changes the source row in place. Every row passes through here before any branch, so rows
     * copied from it start with empty strings instead of nulls in these fields.
     */
    private void setDefaultValue(RowX rowX){
        for(String field : NO_NULL_STRING_FIELD){
            Object value = rowX.get(getSourceRowMeta().getFieldIndex(field));
            if(Objects.isNull(value)){
                rowX.set(getSourceRowMeta().getFieldIndex(field), "");
            }
        }
    }

    /**
     * 计算是否超出最大长度，若超出则截取并将异常信息存入特殊字段，类型为 txt 来保证存储更多数据
     *
     * @param rowX
     */
    private void dealBigException(RowX rowX) {
        String msg = rowX.getString(getSourceRowMeta().getFieldIndex("rccp_exception"));
        // For example, a 300-character message is stored whole in rccp_exception_tag, and
        // rccp_exception keeps its first 247 characters plus the ellipsis, exactly 250. A
        // 249-character message is left as it is.
        if (msg.length() >= MAX_LENGTH) {
            // marker on this special field, this will transform to rccp_exception_tag field to db, which is a txt  data type, a big string field
            rowX.set(getSourceRowMeta().getFieldIndex("rccp_exception_tag"), msg);
            msg = msg.substring(0, MAX_LENGTH - ELLIPSIS_LENGTH) + ELLIPSIS;
            rowX.set(getSourceRowMeta().getFieldIndex("rccp_exception"), msg);
        }
    }


    /**
     * 判断当前行是否是主资源（最优优先级）
     *
     * @param replaceGroups 替代组数据
     * @param replaceNo 替代组号
     * @param currentPriority 当前优先级
     * @return 是否是主资源
     */
    private boolean isMainResource(List<ReplaceGroupData> replaceGroups, String replaceNo, int currentPriority) {
        // Without parsed group data the row cannot be shown to be the best, so it is treated as
        // not main.
        if (replaceGroups == null) {
            return false;
        }
        // 按优先级分组并找出最优优先级（最小值）
        Map<Integer, List<ReplaceGroupData>> priorityReplaceGroups = replaceGroups.stream()
                .filter(k -> k.getAlternativeGroup().equals(replaceNo))
                .collect(Collectors.groupingBy(
                        ReplaceGroupData::getAlternativePriority,
                        () -> new TreeMap<>(Comparator.naturalOrder()),
                        Collectors.toList()
                ));
        // Uses the same best-level rule as processReplaceGroupRow: the smallest priority number
        // among this replace number's entries. With no entries the result is -1, which matches
        // only a row whose own priority is -1.
        int maxPriority = priorityReplaceGroups.keySet().stream()
                .min(Comparator.naturalOrder())
                .orElse(-1);
        return currentPriority == maxPriority;
    }

    /**
     * The output layout is the input layout with NEW_FIELDS appended in order, matching the value
     * arrays built throughout this class.
     */
    public RowMeta getResultRowMeta(){
        return RowXUtil.addField(getSourceRowMeta(), NEW_FIELDS);
    }
}
