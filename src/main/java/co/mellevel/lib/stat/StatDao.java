/*
 * Persistence operations on cached events: batch insert, batch delete, limited read.
 */
package co.mellevel.lib.stat;

import java.util.List;

public interface StatDao {

    void insert(StatItem... items);

    void delete(StatItem... items);

    List<StatItem> queryRecent(int size);

}
