/*
 * Serializable page of results that carries the page number, the page size, the total count and
 * the records of the current page.
 */
package kd.epm.eb.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 分页结果：页号（从1开始）、每页条数、总条数和本页记录
 */
public class Page<T> implements Serializable {

    private static final long serialVersionUID = -6417532201358624427L;

    private int page;
    private int pageSize;
    private long total;
    private List<T> records = new ArrayList<>(0);

    public Page() {
    }

    public Page(int page, int pageSize, long total) {
        this.page = page;
        this.pageSize = pageSize;
        this.total = total;
    }

    public int getPage() {
        return page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public long getTotal() {
        return total;
    }

    /** 总页数 */
    public long getPageCount() {
        // Rounds up. For example, a total of 21 with a page size of 10 gives 3, and a page size of
        // zero or less gives 0 instead of dividing by zero.
        return pageSize <= 0 ? 0 : (total + pageSize - 1) / pageSize;
    }

    public List<T> getRecords() {
        return records;
    }

    public void setRecords(List<T> records) {
        // Null is replaced with an empty list, so getRecords does not return null.
        this.records = records == null ? new ArrayList<>(0) : records;
    }
}
