package app.data;

import android.content.Context;
import android.os.Build;

import app.data2.StringIds2;

import java.time.LocalDate;
import java.time.Period;
import java.util.Calendar;

public abstract class AgeCalculator {

    /**
     * Expects day/month/year separated by "/". Any other shape throws while splitting or parsing.
     */
    public static String ageText(String s, Context ctx) {
        String[] dateParts = s.split("/");
        int dob_day = Integer.parseInt(dateParts[0]);
        // Made zero-based to match Calendar.MONTH. The LocalDate below adds 1 back.
        int dob_month = Integer.parseInt(dateParts[1])-1;
        int dob_year = Integer.parseInt(dateParts[2]);

        // for sdk >= 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later, Period gives the exact calendar difference.
            LocalDate today = LocalDate.now();
            LocalDate birthDate = LocalDate.of(dob_year, dob_month+1, dob_day);

            Period p = Period.between(birthDate, today);

            int year = p.getYears();
            int month = p.getMonths();
            int day = p.getDays();

            return formatAge(year, month, day, ctx);
        }

        // The fallback does field arithmetic with borrows.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        int month = Calendar.getInstance().get(Calendar.MONTH);
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);


        int age_year  = 0, age_month = 0, age_day = 0;

        // if today's month is not before the birth month
        if (month >= dob_month) {
            age_year = year - dob_year; // update <age_year>
            age_month = month - dob_month; // update <age_month>
        }

        // if birth month greater than today's month
        else {

            // subtract 1 from <year> and borrow 12 from <month>
            age_year = year - dob_year - 1;
            age_month = 12 + month - dob_month;
        }

        // if today's day is not before the birth day
        if (day >= dob_day) {

            // update <age_day>
            age_day = day - dob_day;
        }

        // if birth day greater than today's day
        else {

            // subtract 1 from <month> and borrow <num_days> from <day>
            if (age_month == 0) {
                age_year--;
                age_month = 11;
            } else {
                age_month--;
            }
            // The borrow is always 31 days whatever the month length. Example: born on the 20th,
            // today the 5th, gives 31+5-20 = 16 days.
            int num_days = 31;
            age_day = num_days + day - dob_day;
        }
        // A birth date after today gives negative parts, so an empty string is returned.
        if (age_day < 0 || age_month < 0 || age_year < 0) {
            return "";
        }

        return formatAge(age_year, age_month, age_day, ctx);
    }

    /**
     * Under one year, months are shown only when nonzero, plus days. From 1 to 9 years, years and
     * months are shown. From 10 years on, only years.
     */
    private static String formatAge(int y, int m, int d, Context ctx) {
        System.out.println("year: " + y);
        System.out.println("month: " + m);
        System.out.println("day: " + d);


        // year is smaller than one year
        if (y < 1) {
            // display days only
            if (m == 0) {
                return d + " " + ctx.getString(StringIds2.days);
            }
            // display month and days
            else {
                return m + " " + ctx.getString(StringIds2.months) + ", " + d + " " + ctx.getString(StringIds2.days);
            }
        }

        // year is between one and nine
        if (y >= 1 && y < 10) {
            return y + " " + ctx.getString(StringIds2.years) + ", " + m + " " + ctx.getString(StringIds2.months);
        } else {
            return y + " " + ctx.getString(StringIds2.years);
        }
    }
}
