/*
 * Captures the List-of-Habit generic type so Gson can deserialize habit lists.
 */
package com.valsazo.android;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import model.Habit;

public final class HabitConfigListToken extends TypeToken<List<? extends Habit>> {
}
