/*
 * Checks MDateTime built from date-time text with TYPE_DATE_TIME: getDate must match for two times
 * on the same day and differ across days, and the formatted date and time must not be empty.
 */
package uno.intersoft.maslinapartner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uno.intersoft.maslinapartner.utils.MDateTime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class MDateTimeTest {

    @Test
    public void getDateIsEqualOnTheSameDayOnly() {
        MDateTime morning = new MDateTime("2024-03-05 08:01:00", MDateTime.TYPE_DATE_TIME);
        MDateTime evening = new MDateTime("2024-03-05 22:59:59", MDateTime.TYPE_DATE_TIME);
        MDateTime nextDay = new MDateTime("2024-03-06 08:01:00", MDateTime.TYPE_DATE_TIME);

        // The values are compared through String.valueOf, so only the text form of getDate counts;
        // 08:01:00 and 22:59:59 on one day span most of it and must still match.
        assertEquals(String.valueOf(morning.getDate()), String.valueOf(evening.getDate()));
        assertNotEquals(String.valueOf(morning.getDate()), String.valueOf(nextDay.getDate()));
    }

    @Test
    public void formattedDateAndTimeAreNotEmpty() {
        MDateTime dateTime = new MDateTime("2024-03-05 08:01:00", MDateTime.TYPE_DATE_TIME);

        assertFalse(dateTime.getFormattedDate().isEmpty());
        assertFalse(dateTime.getFormattedTime().isEmpty());
    }
}
