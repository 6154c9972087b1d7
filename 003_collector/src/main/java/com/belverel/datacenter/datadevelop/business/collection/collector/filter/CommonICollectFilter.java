/*
 * Decides whether a table name should be collected by testing it against a list of configured
 * filters, each with a match type and an expression. With no filters every non-blank name passes.
 * Otherwise the per-filter results are ORed, so one matching filter is enough. Within a single
 * expression, parts separated by # must all hold. For example, CONTAIN with ods#user accepts
 * ods_user_info but rejects ods_order.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.filter;

import com.belverel.datacenter.datadevelop.business.collection.collector.enums.MetaCollectFilterTypeEnum;
import com.belverel.datacenter.datadevelop.business.util.utils.StringUtils;
import com.belverel.entity.metadata.job.dto.CollectConfigDto;

import java.util.List;

import org.springframework.util.CollectionUtils;

/**
 * 常规的参数匹配实现
 */
public class CommonICollectFilter implements ICollectFilter {

    /**
     * Filters supplied at construction; null or empty means no restriction.
     */
    private final List<CollectConfigDto> configList;

    /**
     * Separator for parts of one expression that must all be satisfied together.
     */
    private static final String FILTER_EXPRESSION_AND_SPLITER = "#";

    public CommonICollectFilter(List<CollectConfigDto> configList) {
        this.configList = configList;
    }

    @Override
    public Boolean tableNameFilter(String tableName) {
        // A blank name never passes, even when no filters are configured.
        if (StringUtils.isBlank(tableName)) {
            return false;
        }

        if (CollectionUtils.isEmpty(configList)) {
            return true;
        }

        // Starts false and becomes true once any filter matches; later filters cannot clear it,
        // except through the default branch.
        Boolean filterResult = false;
        for (CollectConfigDto curFilter : configList) {
            // The switch runs on whatever getByType returns for the stored filter type code.
            MetaCollectFilterTypeEnum filterType = MetaCollectFilterTypeEnum.getByType(curFilter.getFilterType());
            switch (filterType) {
                case CONTAIN:
                    filterResult = this.containCondition(tableName, curFilter.getFilterExpression()) || filterResult;
                    break;
                case NOT_EQUAL:
                    filterResult = this.notEqualCondition(tableName, curFilter.getFilterExpression()) || filterResult;
                    break;
                case NOT_CONTAIN:
                    filterResult = this.notContainCondition(tableName, curFilter.getFilterExpression()) || filterResult;
                    break;
                case START_WITH:
                    filterResult = this.startWithCondition(tableName, curFilter.getFilterExpression()) || filterResult;
                    break;
                case END_WITH:
                    filterResult = this.endWithCondition(tableName, curFilter.getFilterExpression()) || filterResult;
                    break;
                case NOT_START_WITH:
                    filterResult = this.notStartWithCondition(tableName, curFilter.getFilterExpression()) || filterResult;
                    break;
                default:
                    // An unlisted filter type resets the accumulated result to false, discarding
                    // hits from earlier filters in the list.
                    filterResult = false;
            }
        }

        return filterResult;
    }

    private boolean containCondition(String tableName, String filterExpression) {
        // With a separator, every part must occur in the name. For a#b, tab_a_b passes and tab_a
        // fails.
        if (filterExpression.contains(FILTER_EXPRESSION_AND_SPLITER)) {
            String[] split = filterExpression.split(FILTER_EXPRESSION_AND_SPLITER);
            for (String filter : split) {
                if (!tableName.contains(filter)) {
                    return false;
                }
            }
            return true;
        }

        return tableName.contains(filterExpression);
    }

    private boolean notEqualCondition(String tableName, String filterExpression) {
        // With a separator, the name must differ from every part. For t1#t2, t3 passes and t2
        // fails.
        if (filterExpression.contains(FILTER_EXPRESSION_AND_SPLITER)) {
            String[] split = filterExpression.split(FILTER_EXPRESSION_AND_SPLITER);
            for (String filter : split) {
                if (tableName.equals(filter)) {
                    return false;
                }
            }
            return true;
        }

        return !tableName.equals(filterExpression);
    }

    private boolean notContainCondition(String tableName, String filterExpression) {
        // With a separator, no part may occur in the name. For tmp#bak, user_bak fails.
        if (filterExpression.contains(FILTER_EXPRESSION_AND_SPLITER)) {
            String[] split = filterExpression.split(FILTER_EXPRESSION_AND_SPLITER);
            for (String filter : split) {
                if (tableName.contains(filter)) {
                    return false;
                }
            }
            return true;
        }

        return !tableName.contains(filterExpression);
    }

    private boolean startWithCondition(String tableName, String filterExpression) {
        // With a separator, the name must start with every part at once, so it passes only when
        // each part is a prefix of the name.
        if (filterExpression.contains(FILTER_EXPRESSION_AND_SPLITER)) {
            String[] split = filterExpression.split(FILTER_EXPRESSION_AND_SPLITER);
            for (String filter : split) {
                if (!tableName.startsWith(filter)) {
                    return false;
                }
            }
            return true;
        }

        return tableName.startsWith(filterExpression);
    }

    private boolean endWithCondition(String tableName, String filterExpression) {
        // With a separator, every part must be a suffix of the name. For _his#s, user_his passes
        // because it ends with both.
        if (filterExpression.contains(FILTER_EXPRESSION_AND_SPLITER)) {
            String[] split = filterExpression.split(FILTER_EXPRESSION_AND_SPLITER);
            for (String filter : split) {
                if (!tableName.endsWith(filter)) {
                    return false;
                }
            }
            return true;
        }

        return tableName.endsWith(filterExpression);
    }

    private boolean notStartWithCondition(String tableName, String filterExpression) {
        // With a separator, the name must start with none of the parts. For tmp_#bak_, tmp_user
        // fails and user passes.
        if (filterExpression.contains(FILTER_EXPRESSION_AND_SPLITER)) {
            String[] split = filterExpression.split(FILTER_EXPRESSION_AND_SPLITER);
            for (String filter : split) {
                if (tableName.startsWith(filter)) {
                    return false;
                }
            }
            return true;
        }

        return !tableName.startsWith(filterExpression);
    }
}
