/*
 * Persistence for the ledger. Each store is an object over one SharedPreferences file, mostly
 * keeping JSON arrays as strings and rewriting the whole array on each change. Reads parse the
 * stored string fresh on every call, so there is no cache to keep in step. CommissionStore and
 * WinningNumberStore also bump a Compose counter on writes so screens can reload, and SellerPrefs
 * calls its listeners after each save.
 */
package com.renlaria.store

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.mutableStateOf

import com.renlaria.ledger.AppState

import org.json.JSONArray
import org.json.JSONObject

import java.time.LocalDate
import java.util.UUID

// Every store keeps its data in SharedPreferences; calls without a context use AppState's.
internal fun prefs(name: String, context: Context = AppState.appContext): SharedPreferences =
    context.getSharedPreferences(name, Context.MODE_PRIVATE)

/**
 * A missing key reads as "[]", so every list starts empty.
 */
private fun SharedPreferences.array(key: String) = JSONArray(getString(key, "[]"))

/**
 * apply updates the in-memory preferences at once and writes to disk in the background.
 */
private fun SharedPreferences.put(key: String, array: JSONArray) = edit().putString(key, array.toString()).apply()

private fun <T> JSONArray.objects(map: (JSONObject) -> T) = (0 until length()).map { map(getJSONObject(it)) }

/**
 * Each pair is stored as a two-element array, [label, amount].
 */
private fun JSONArray.pairs() = (0 until length()).map { getJSONArray(it).let { p -> p.getString(0) to p.getInt(1) } }

private fun List<Pair<String, Int>>.toJson() = JSONArray(map { JSONArray().put(it.first).put(it.second) })

object CommissionStore {
    // date and timeOfDay are stored under "date" and "time"; total sums the item amounts.
    class Submission(val date: String, val timeOfDay: String, val items: List<Pair<String, Int>>) {
        val total get() = items.sumOf { it.second }
    }

    // Bumped on every write and on clearAll; screens use it as a remember key to read the
    // submissions again.
    val dataVersion = mutableStateOf(0)
    private fun p() = prefs("commission_store")

    // A commission's submissions are one JSON array stored under the commission id as the key, in
    // the order they were added.
    fun getSubmissions(commissionId: String) = p().array(commissionId).objects {
        Submission(it.getString("date"), it.getString("time"), it.getJSONArray("items").pairs())
    }

    fun addSubmission(commissionId: String, date: String, timeOfDay: String, items: List<Pair<String, Int>>) =
        write(commissionId, p().array(commissionId).put(JSONObject().put("date", date).put("time", timeOfDay).put("items", items.toJson())))

    /** Each (label, amount) becomes the label's items in xGridMap when it has some, else the pair itself. */
    fun addEntriesToSubmission(
        commissionId: String, index: Int, numberList: List<Pair<String, Int>>,
        xGridMap: Map<String, List<Pair<String, Int>>>, context: Context
    ) {
        // index must name an existing submission, or getJSONObject throws before anything is
        // written. For ("12R", 100) with xGridMap mapping "12R" to [("12",100),("21",50)], two
        // pairs are appended, while the history records "12R=100".
        val all = p().array(commissionId)
        val items = all.getJSONObject(index).getJSONArray("items")
        numberList.flatMap { (label, amount) -> xGridMap[label] ?: listOf(label to amount) }
            .forEach { items.put(JSONArray().put(it.first).put(it.second)) }
        write(commissionId, all)
        VoucherHistoryStore.add(context, commissionId, index, numberList.joinToString(", ") { "${it.first}=${it.second}" })
    }

    // Stores an empty array rather than removing the key, which reads the same as having no
    // submissions.
    fun deleteAllForCommission(commissionId: String) = write(commissionId, JSONArray())

    fun clearAll(context: Context) {
        // Cleared through the given context rather than AppState's.
        prefs("commission_store", context).edit().clear().apply()
        dataVersion.value++
    }

    // Every write except clearAll goes through here, so each one bumps the counter.
    private fun write(commissionId: String, all: JSONArray) {
        p().put(commissionId, all)
        dataVersion.value++
    }
}

object DebtStore {
    class DebtEntry(val date: String, val amount: Int, val payable: Boolean)

    private fun p() = prefs("debt_store")

    fun getDebts(commissionId: String) = p().array(commissionId).objects {
        DebtEntry(it.getString("date"), it.getInt("amount"), it.getBoolean("payable"))
    }

    /**
     * The date recorded is today's, read at the moment the debt is added.
     */
    fun addDebt(commissionId: String, amount: Int, payable: Boolean) = p().put(commissionId,
        p().array(commissionId).put(JSONObject().put("date", LocalDate.now().toString()).put("amount", amount).put("payable", payable)))

    /** (payable, receivable) */
    fun getTotals(commissionId: String) = getDebts(commissionId).partition { it.payable }
        .let { (payable, receivable) -> payable.sumOf { it.amount } to receivable.sumOf { it.amount } }

    /**
     * The index is a position in stored order, the same order getDebts returns; later entries move
     * up by one.
     */
    fun clearDebt(commissionId: String, index: Int) = p().put(commissionId, p().array(commissionId).apply { remove(index) })

    fun clearAll(context: Context) = prefs("debt_store", context).edit().clear().apply()
}

object SalesTimeStore {
    class SalesTime(val id: String, val name: String)

    private fun p(context: Context) = prefs("sales_time_store", context)

    fun getSalesTimes(context: Context) = p(context).array("times").objects { SalesTime(it.getString("id"), it.getString("name")) }

    /**
     * Sales times keep insertion order, and each gets a random UUID id, so two with the same name
     * stay apart.
     */
    fun add(context: Context, name: String) =
        p(context).put("times", p(context).array("times").put(JSONObject().put("id", UUID.randomUUID().toString()).put("name", name)))

    /**
     * Removes by position; the other entries keep their ids, so anything holding an id still finds
     * its entry.
     */
    fun remove(context: Context, index: Int) = p(context).put("times", p(context).array("times").apply { remove(index) })

    fun clearAll(context: Context) = p(context).edit().clear().apply()
}

object WinningNumberStore {
    val dataVersion = mutableStateOf(0)

    private fun p(context: Context) = prefs("winning_number_store", context)

    /**
     * Keys are "date|timeId", giving one number per date and sales time; a missing one reads as
     * empty.
     */
    fun getWinningNumber(context: Context, date: String, timeId: String) = p(context).getString("$date|$timeId", "") ?: ""

    fun setWinningNumber(context: Context, date: String, timeId: String, number: String) {
        p(context).edit().putString("$date|$timeId", number).apply()
        dataVersion.value++
    }

    /** (date, sales time id, number) of every number set, by date. */
    fun getAll(context: Context) = p(context).all.map { (key, number) -> key.split("|").let { Triple(it[0], it[1], "$number") } }
        .sortedBy { it.first }

    fun clearAll(context: Context) {
        p(context).edit().clear().apply()
        dataVersion.value++
    }
}

/** A set of closed values kept in one preference file. */
open class StringSetStore(private val file: String) {
    /**
     * Returns the values sorted, so the order is stable even though the stored set has none.
     */
    fun get(context: Context) = prefs(file, context).getStringSet("values", emptySet())!!.sorted()

    /**
     * Adding a value already there changes nothing, since save turns the list back into a set;
     * removing an absent value likewise changes nothing.
     */
    fun add(context: Context, value: String) = save(context, get(context) + value)

    fun remove(context: Context, value: String) = save(context, get(context) - value)

    fun clearAll(context: Context) = prefs(file, context).edit().clear().apply()

    private fun save(context: Context, values: List<String>) = prefs(file, context).edit().putStringSet("values", values.toSet()).apply()
}

/** Closed two-digit numbers. */
object CloseNumberStore : StringSetStore("close_numbers_store")

/** Closed first digits. */
object TopCloseNumberStore : StringSetStore("top_close_numbers_store")

object VoucherHistoryStore {
    class Record(val time: Long, val commissionId: String, val voucherIndex: Int, val added: String)

    private fun p(context: Context) = prefs("voucher_history_store", context)

    /**
     * time is the wall-clock time of the add, in milliseconds.
     */
    fun add(context: Context, commissionId: String, voucherIndex: Int, added: String) = p(context).put("records",
        p(context).array("records").put(JSONObject().put("time", System.currentTimeMillis())
            .put("commissionId", commissionId).put("voucherIndex", voucherIndex).put("added", added)))

    fun getRecords(context: Context) = p(context).array("records").objects {
        Record(it.getLong("time"), it.getString("commissionId"), it.getInt("voucherIndex"), it.getString("added"))
    }

    fun clearAll(context: Context) = p(context).edit().clear().apply()
}

/** Text replacements as (from, to) pairs, kept in the app's preferences. */
object TextReplacementStore {
    private fun p(context: Context) = prefs("text_replacement_store", context)

    /**
     * Order is insertion order, which the remove index from TextReplacementActivity relies on.
     */
    fun get(context: Context) = p(context).array("pairs").objects { it.getString("from") to it.getString("to") }

    fun add(context: Context, from: String, to: String) =
        p(context).put("pairs", p(context).array("pairs").put(JSONObject().put("from", from).put("to", to)))

    fun remove(context: Context, index: Int) = p(context).put("pairs", p(context).array("pairs").apply { remove(index) })
}

object BrokerStore {
    /**
     * Kept only in memory; nothing here writes it to preferences.
     */
    private val brokers = mutableMapOf<String, Any>()

    fun clearAll() = brokers.clear()
}

object BreakCalcStore {
    fun clearAll(context: Context) = prefs("break_calc_store", context).edit().clear().apply()
}

object SellerPrefs {
    /**
     * Listeners are plain lambdas, so removeDataChangeListener needs the same instance that was
     * added.
     */
    private val listeners = mutableListOf<() -> Unit>()
    private fun p(context: Context) = prefs("seller_settings_prefs", context)

    fun isReverseEnabled(context: Context) = p(context).getBoolean("reverse_enabled", false)

    fun setReverseEnabled(context: Context, enabled: Boolean) = save(context) { putBoolean("reverse_enabled", enabled) }

    fun setBreakAmount1(context: Context, amount: Int) = save(context) { putInt("break_amount_1", amount) }

    fun setBreakAmount2(context: Context, amount: Int) = save(context) { putInt("break_amount_2", amount) }

    fun addDataChangeListener(listener: () -> Unit) { listeners += listener }

    fun removeDataChangeListener(listener: () -> Unit) { listeners -= listener }

    private fun save(context: Context, change: SharedPreferences.Editor.() -> Unit) {
        p(context).edit().apply(change).apply()
        // Listeners are called after the write, on a copy of the list, so a listener that adds or
        // removes listeners doesn't disturb the loop.
        listeners.toList().forEach { it() }
    }
}

class Commission(val commissionId: String, val name: String, val rate: Float, val multiplier: Int)

object CommissionDataStore {
    /**
     * Uses AppState's context, so setAppContext must have assigned it before the first load.
     */
    fun load() = prefs("commission_data_store").array("list").objects {
        Commission(it.getString("id"), it.getString("name"), it.getString("rate").toFloat(), it.getInt("multiplier"))
    }

    fun save(list: List<Commission>) = prefs("commission_data_store").put("list", JSONArray(list.map {
        // rate is written as text and read back with toFloat; for example, 12.5 becomes "12.5" and
        // then 12.5 again.
        JSONObject().put("id", it.commissionId).put("name", it.name).put("rate", "${it.rate}").put("multiplier", it.multiplier)
    }))
}
