// Stand-in for the app's own backend, which can't be had: the state and the replies of its API and
// of the VK API's wall.getComments, kept in memory and seeded from stubs/server/seed.json. Every
// reply is computed from that state and the request. No part of the app.
package stubserver

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/** Calls are made under the lock of this object (see StubServer). */
class Backend(seed: JSONObject, private val baseUrl: String, private val emit: (room: String, data: Map<String, Any>) -> Unit) {

    class Named(val id: String, val name: String, val nameEn: String?, val cityId: String?)
    class City(val id: String, val name: String, val regionId: String, val regionName: String, val countryId: String, val lat: Double, val lng: Double)
    class User(val id: Int, var name: String, var photo: String) {
        var phone: String? = null
        var hidePhone = false
        var vkId: String? = null
        var vkToken: String? = null
        var lat: Double? = null
        var lng: Double? = null
        var radius: Int? = null
        var lastOnline: Long? = null
        var fcmToken: String? = null
        var userApi: String? = null
        val mutedCategories = HashSet<String>()
    }
    class Post(val id: Int, val userId: Int?, val vkAuthor: Int?, var categoryId: String, var typeId: String, var text: String,
               var title: String, var price: String?, var districtId: String?, var metroId: String?, var lat: Double, var lng: Double,
               var locationName: String, val insdate: Long, var photos: List<String>, val link: String?, val vkOwnerId: String?,
               val vkPostId: String?, var views: Int) {
        var deleted = false
    }
    class Message(val id: Int, val fromId: Int, val toId: Int, val text: String, val insdate: Long) {
        var read = false
        val hiddenFor = HashSet<Int>()
    }
    class Review(val authorId: Int, val userId: Int, val rate: Double, val text: String, val date: Long)
    class Claim(val userId: Int?, val typeId: String, val postId: String?, val text: String, val date: Long)
    class CityMessage(val id: Int, val cityId: String, val fromId: Int, val text: String, val insdate: Long)
    class VkProfile(val id: Int, val firstName: String, val lastName: String, val photo: String)
    class VkComment(val ownerId: String, val postId: String, val id: Int, val fromId: Int, val date: Long, val text: String)

    private val startMillis = System.currentTimeMillis()
    private val adsMode = seed.getString("adsmode")
    private val currency = seed.getString("currency_symbol")
    private val countries = HashMap<String, String>()
    private val cities = ArrayList<City>()
    private val categories = ArrayList<Named>()
    private val types = ArrayList<Named>()
    private val districts = ArrayList<Named>()
    private val metros = ArrayList<Named>()
    private val users = LinkedHashMap<Int, User>()
    private val tokens = HashMap<String, Int>()
    private val posts = LinkedHashMap<Int, Post>()
    private val favourites = HashSet<Pair<Int, Int>>()
    private val messages = ArrayList<Message>()
    private val blocks = HashSet<Pair<Int, Int>>() // (who blocked, whom)
    private val reviews = ArrayList<Review>()
    private val claims = ArrayList<Claim>()
    private val cityMessages = ArrayList<CityMessage>()
    private val vkProfiles = HashMap<Int, VkProfile>()
    private val vkComments = ArrayList<VkComment>()
    private val photos = HashMap<String, ByteArray>()
    private val verifications = HashMap<String, Pair<String, String>>() // verify_token -> (phone, code)
    private val lastCodes = HashMap<String, String>()
    private var nextId = 1000
    private var nextVkId = 500000

    init {
        photos["noimage.png"] = StubServer.placeholderPng(0xDDDDDD)
        seed.getJSONArray("countries").forEach { countries[it.getString("country_id")] = it.getString("country_name") }
        seed.getJSONArray("cities").forEach {
            cities.add(City(it.getString("city_id"), it.getString("city_name"), it.getString("region_id"), it.getString("region_name"),
                it.getString("country_id"), it.getDouble("lat"), it.getDouble("lng")))
        }
        fun named(key: String, into: MutableList<Named>) = seed.getJSONArray(key).forEach {
            into.add(Named(it.getString("id"), it.getString("name"), it.str("name_en"), it.str("city_id")))
        }
        named("categories", categories)
        named("types", types)
        named("districts", districts)
        named("metros", metros)
        seed.getJSONArray("users").forEach {
            val user = User(it.getInt("user_id"), it.getString("name"), seedPhoto(it.getString("photo")))
            user.phone = it.str("phone")
            user.hidePhone = it.optBoolean("hide_phone")
            user.vkId = it.str("vk_id")
            user.vkToken = it.str("vk_token")
            user.lat = it.getDouble("lat")
            user.lng = it.getDouble("lng")
            user.lastOnline = if (it.isNull("online_minutes_ago")) null else ago(it.getInt("online_minutes_ago"))
            users[user.id] = user
        }
        seed.getJSONArray("vk_profiles").forEach {
            vkProfiles[it.getInt("id")] = VkProfile(it.getInt("id"), it.getString("first_name"), it.getString("last_name"), seedPhoto(it.getString("photo")))
        }
        seed.getJSONArray("posts").forEach {
            val vk = it.optJSONObject("vk")
            val id = it.getInt("parsed_id")
            val postPhotos = ArrayList<String>()
            it.getJSONArray("photos").let { colours -> for (i in 0 until colours.length()) postPhotos.add(seedPhoto(colours.getString(i))) }
            posts[id] = Post(id, if (it.isNull("user_id")) null else it.getInt("user_id"), vk?.getInt("author_id"),
                it.getString("category_id"), it.getString("type_id"), it.getString("text"), it.getString("title"), it.str("price"),
                it.str("district_id"), it.str("metro_id"), it.getDouble("lat"), it.getDouble("lng"), it.getString("location_name"),
                ago(it.getInt("minutes_ago")), postPhotos, vk?.let { v -> "https://vk.com/wall${v.getString("owner_id")}_${v.getString("post_id")}" },
                vk?.getString("owner_id"), vk?.getString("post_id"), it.getInt("views"))
        }
        seed.getJSONArray("vk_comments").forEach {
            vkComments.add(VkComment(it.getString("owner_id"), it.getString("post_id"), it.getInt("id"), it.getInt("from_id"),
                ago(it.getInt("minutes_ago")) / 1000, it.getString("text")))
        }
        seed.getJSONArray("reviews").forEach {
            reviews.add(Review(it.getInt("author_id"), it.getInt("user_id"), it.getDouble("rate"), it.getString("text"), ago(it.getInt("minutes_ago"))))
        }
        seed.getJSONArray("messages").forEach {
            messages.add(Message(nextId++, it.getInt("from_id"), it.getInt("to_id"), it.getString("text"), ago(it.getInt("minutes_ago"))).apply { read = true })
        }
        seed.getJSONArray("city_messages").forEach {
            cityMessages.add(CityMessage(nextId++, it.getString("city_id"), it.getInt("from_id"), it.getString("text"), ago(it.getInt("minutes_ago"))))
        }
    }

    fun lastCode(phone: String): String? = synchronized(this) { lastCodes[phone] }

    fun photo(name: String): ByteArray? = synchronized(this) { photos[name] }

    /** One API method; null when there is no such method. */
    fun call(method: String, p: Map<String, String>, files: List<ByteArray>): JSONObject? {
        val token = p["token"].orEmpty()
        val me = tokens[token]?.let { users[it] }
        me?.lastOnline = System.currentTimeMillis()
        val lang = p["lang"].orEmpty()
        val reply: JSONObject = when (method) {
            "getCategories" -> ok().put("categories", array(categories) {
                JSONObject().put("category_id", it.id).put("category_name", it.name(lang))
            })

            "getDataForAddPost" -> ok()
                .put("categories", array(categories) { JSONObject().put("category_id", it.id).put("category_name", it.name(lang)) })
                .put("types", array(types) { JSONObject().put("type_id", it.id).put("type_name", it.name(lang)) })
                .put("districts", array(districts) { JSONObject().put("district_id", it.id).put("district_name", it.name) })
                .put("metros", array(metros) { JSONObject().put("metro_id", it.id).put("metro_name", it.name) })

            "getPosts" -> {
                val mode = p["mode"].orEmpty()
                if ((mode == "my" || mode == "fav") && me == null) return needAuth().put("posts", JSONArray())
                val category = p["category_id"].orEmpty()
                val type = p["type_id"]?.toIntOrNull() ?: 0
                val distance = p["distance"]?.toDoubleOrNull() ?: 0.0
                val lat = p["lat"]?.toDoubleOrNull()
                val lng = p["lng"]?.toDoubleOrNull()
                val query = p["query"].orEmpty().trim().lowercase()
                val page = maxOf(1, p["page_num"]?.toIntOrNull() ?: 1)
                // the own and favourite lists hold every type and place
                val everyTypeAndPlace = mode == "my" || mode == "fav"
                val found = posts.values.filter { post ->
                    !post.deleted &&
                        (category == "" || category == "0" || post.categoryId == category) &&
                        (everyTypeAndPlace || type == 0 || post.typeId == type.toString()) &&
                        (mode != "my" || post.userId == me?.id) &&
                        (mode != "fav" || (me!!.id to post.id) in favourites) &&
                        (everyTypeAndPlace || distance <= 0 || lat == null || lng == null || metres(lat, lng, post.lat, post.lng) <= distance) &&
                        (query == "" || post.title.lowercase().contains(query) || post.text.lowercase().contains(query))
                }.sortedWith(compareByDescending<Post> { it.insdate }.thenByDescending { it.id })
                ok().put("posts", array(found.drop((page - 1) * PAGE).take(PAGE)) { postRow(it) })
            }

            "getPost" -> {
                val post = livePost(p["parsed_id"]) ?: return error("Объявление не найдено")
                post.views++
                val author = post.userId?.let { users[it] }
                ok().put("post", postRow(post)
                    .put("isfavorite", if (me != null && (me.id to post.id) in favourites) "1" else "0")
                    .put("category_id", post.categoryId)
                    .put("type_id", post.typeId)
                    .put("district_id", post.districtId ?: NULL)
                    .put("metro_id", post.metroId ?: NULL)
                    .put("date", display(post.insdate))
                    .put("viewcount", post.views.toString())
                    .put("user_post_count", author?.let { postCount(it).toString() } ?: NULL)
                    .put("user_phone", author?.let { shownPhone(it, me) } ?: NULL)
                    .put("post_id", post.vkPostId ?: NULL)
                    .put("owner_id", post.vkOwnerId ?: NULL)
                    .put("photos", array(post.photos.ifEmpty { listOf(baseUrl + "photos/noimage.png") }) {
                        JSONObject().put("parsedphoto_biglink", it)
                    }))
            }

            "saveFavorite", "deleteFavorite" -> {
                val user = me ?: return needAuth()
                val post = livePost(p["parsed_id"]) ?: return error("Объявление не найдено")
                if (method == "saveFavorite") favourites.add(user.id to post.id) else favourites.remove(user.id to post.id)
                ok()
            }

            "deletePost" -> {
                val user = me ?: return needAuth()
                val post = livePost(p["parsed_id"]) ?: return error("Объявление не найдено")
                if (post.userId != user.id) return error("Можно удалить только своё объявление")
                post.deleted = true
                favourites.removeAll { it.second == post.id }
                ok()
            }

            "savePost" -> {
                val user = me ?: return needAuth()
                val category = categories.firstOrNull { it.id == p["category_id"] } ?: return error("Выберите категорию")
                val type = types.firstOrNull { it.id == p["type_id"] } ?: return error("Выберите тип записи")
                val text = p["post_text"].orEmpty().trim()
                if (text.isEmpty()) return error("Добавьте описание")
                val lat = p["lat"]?.toDoubleOrNull()
                val lng = p["lng"]?.toDoubleOrNull()
                if (lat == null || lng == null) return error("Укажите место")
                if (files.isEmpty() && type.id != "3") return error("Добавьте фото")
                val price = p["post_price"]?.trim()?.takeIf { type.id == "4" && it.isNotEmpty() }
                val districtId = districts.firstOrNull { it.id == p["district_id"] }?.id
                val metroId = metros.firstOrNull { it.id == p["metro_id"] }?.id
                val urls = files.map { bytes ->
                    val name = "u${nextId++}.jpg"
                    photos[name] = bytes
                    baseUrl + "photos/" + name
                }
                val title = text.lineSequence().first().take(60)
                val edited = p["parsed_id"]?.let { livePost(it) ?: return error("Объявление не найдено") }
                val post = if (edited != null) {
                    if (edited.userId != user.id) return error("Можно изменить только своё объявление")
                    edited.categoryId = category.id; edited.typeId = type.id; edited.text = text; edited.title = title
                    edited.price = price; edited.districtId = districtId; edited.metroId = metroId; edited.lat = lat; edited.lng = lng
                    edited.locationName = p["location_name"].orEmpty(); edited.photos = urls
                    edited
                } else {
                    val id = nextId++
                    Post(id, user.id, null, category.id, type.id, text, title, price, districtId, metroId, lat, lng,
                        p["location_name"].orEmpty(), System.currentTimeMillis(), urls, null, null, null, 0).also { posts[id] = it }
                }
                ok().put("parsed_id", post.id.toString())
            }

            "getProfile" -> {
                val user = (if (p.containsKey("user_id")) p["user_id"]?.toIntOrNull()?.let { users[it] } else me)
                    ?: return if (p.containsKey("user_id")) error("Пользователь не найден") else needAuth()
                val own = reviews.filter { it.userId == user.id }
                ok().put("profile", JSONObject()
                    .put("user_id", user.id.toString())
                    .put("user_name", user.name)
                    .put("user_vkid", user.vkId ?: NULL)
                    .put("user_phone", shownPhone(user, me) ?: NULL)
                    .put("user_hidephone", if (user.hidePhone) "1" else "0")
                    .put("user_post_count", postCount(user).toString())
                    .put("user_rate", if (own.isEmpty()) NULL else String.format(Locale.US, "%.1f", own.map { it.rate }.average()))
                    .put("user_photo", user.photo))
            }

            "getComments" -> {
                val userId = p["user_id"]?.toIntOrNull()
                val page = maxOf(1, p["page_num"]?.toIntOrNull() ?: 1)
                val found = reviews.filter { it.userId == userId }.sortedByDescending { it.date }
                ok().put("comments", array(found.drop((page - 1) * PAGE).take(PAGE)) {
                    val author = users.getValue(it.authorId)
                    JSONObject().put("user_name", author.name).put("comment_rate", it.rate.toString())
                        .put("comment_description", it.text).put("comment_date", day(it.date)).put("user_photo", author.photo)
                })
            }

            "saveComment" -> {
                val user = me ?: return needAuth()
                val target = p["user_id"]?.toIntOrNull()?.let { users[it] } ?: return error("Пользователь не найден")
                if (target.id == user.id) return error("Нельзя оставить отзыв о себе")
                val rate = p["comment_rate"]?.toDoubleOrNull() ?: 0.0
                if (rate < 1 || rate > 5) return error("Поставьте оценку от 1 до 5")
                val text = p["comment_description"].orEmpty().trim()
                if (text.length < 10) return error("Отзыв слишком короткий")
                reviews.add(Review(user.id, target.id, rate, text, System.currentTimeMillis()))
                ok()
            }

            "saveClaim" -> {
                val type = p["claimtype_id"].orEmpty()
                if (type !in listOf("1", "2", "3", "4", "5", "6")) return error("Выберите причину жалобы")
                val text = p["claim_description"].orEmpty().trim()
                if (text.length < 10) return error("Опишите жалобу подробнее")
                claims.add(Claim(me?.id, type, p["parsed_id"], text, System.currentTimeMillis()))
                println("[stub server] claim $type on post ${p["parsed_id"]}: $text")
                ok()
            }

            "saveHideUserPhone" -> {
                val user = me ?: return needAuth()
                p["user_hidephone"]?.let { user.hidePhone = it == "1" }
                ok()
            }

            "saveProfile" -> {
                val user = me ?: return needAuth()
                val name = p["user_name"].orEmpty().trim()
                if (name.isEmpty()) return error("Укажите имя")
                user.name = name
                ok()
            }

            "login" -> {
                val vkToken = p["vk_token"].orEmpty()
                if (vkToken.isEmpty()) return error("Не удалось войти через ВКонтакте")
                val user = users.values.firstOrNull { it.vkToken == vkToken } ?: (me ?: newUser("Пользователь ВКонтакте")).also {
                    if (it.vkId == null) it.vkId = (nextVkId++).toString()
                    it.vkToken = vkToken
                }
                signIn(user)
            }

            "sendVerifyCall" -> {
                val phone = p["user_phone"].orEmpty().filter(Char::isDigit)
                if (phone.length !in 10..15) return error("Неверный номер телефона")
                val code = (1..(if (p["use4digits"] == "1") 4 else 6)).joinToString("") { Random.nextInt(10).toString() }
                val verifyToken = UUID.randomUUID().toString()
                verifications[verifyToken] = phone to code
                lastCodes[phone] = code
                println("[stub server] sendVerifyCall: the call to +$phone would say the code $code")
                ok().put("verify_token", verifyToken)
            }

            "checkVerifyCode" -> {
                val verification = verifications[p["verify_token"].orEmpty()]
                if (verification == null || verification.second != p["code"]) return JSONObject().put("success", false)
                verifications.remove(p["verify_token"])
                val phone = verification.first
                val user = users.values.firstOrNull { it.phone == phone }
                    ?: (me ?: newUser("Пользователь " + phone.takeLast(4))).also { it.phone = phone }
                signIn(user)
            }

            "saveFcmToken" -> {
                me?.fcmToken = p["fcm_token"]
                me?.userApi = p["user_api"]
                ok().put("unread", (me?.let { unread(it) } ?: 0).toString()).put("adsmode", adsMode)
            }

            "saveUserGeoData" -> {
                val user = me ?: return needAuth()
                p["lat"]?.toDoubleOrNull()?.let { user.lat = it }
                p["lng"]?.toDoubleOrNull()?.let { user.lng = it }
                p["radius"]?.toIntOrNull()?.let { user.radius = it }
                ok()
            }

            "getLocationName" -> {
                val lat = p["lat"]?.toDoubleOrNull()
                val lng = p["lng"]?.toDoubleOrNull()
                if (lat == null || lng == null) return error("Не удалось определить место")
                val city = nearestCity(lat, lng)
                ok().put("locationName", countries[city.countryId] + ", " + city.name)
            }

            "getChatList" -> {
                val user = me ?: return needAuth()
                val last = visible(user).groupBy { if (it.fromId == user.id) it.toId else it.fromId }
                    .mapValues { (_, list) -> list.maxByOrNull { it.id }!! }
                    .entries.sortedByDescending { it.value.id }
                ok().put("chats", array(last) { (partnerId, message) ->
                    val partner = users.getValue(partnerId)
                    JSONObject().put("user_id", partner.id.toString()).put("user_name", partner.name).put("user_photo", partner.photo)
                        .put("message_text", message.text).put("message_insdate", stamp(message.insdate))
                })
            }

            "deleteChat" -> {
                val user = me ?: return needAuth()
                val partnerId = p["user_toid"]?.toIntOrNull()
                visible(user).filter { it.fromId == partnerId || it.toId == partnerId }.forEach { it.hiddenFor.add(user.id) }
                ok()
            }

            "deleteChatMessage" -> {
                val user = me ?: return needAuth()
                val message = visible(user).firstOrNull { it.id.toString() == p["message_id"] } ?: return error("Сообщение не найдено")
                message.hiddenFor.add(user.id)
                if (message.fromId == user.id) message.hiddenFor.add(message.toId)
                ok()
            }

            "getMessageList", "saveMessage", "blockUser" -> {
                val user = me ?: return needAuth()
                val partner = p["user_toid"]?.toIntOrNull()?.let { users[it] } ?: return error("Пользователь не найден")
                if (partner.id == user.id) return error("Нельзя написать самому себе")
                if (method == "blockUser") {
                    if (p["block"] == "1") blocks.add(user.id to partner.id) else blocks.remove(user.id to partner.id)
                    return ok().put("userinfo", userInfo(user, partner))
                }
                if (method == "saveMessage") {
                    if ((partner.id to user.id) in blocks) return error("Пользователь ограничил вам отправку сообщений").put("messages", JSONArray())
                    val text = p["message_text"].orEmpty().trim()
                    if (text.isEmpty()) return error("Введите сообщение").put("messages", JSONArray())
                    val message = Message(nextId++, user.id, partner.id, text, System.currentTimeMillis())
                    messages.add(message)
                    // The partner's chat with this user listens in the room "<this user's id>-<partner's token>".
                    tokens.filterValues { it == partner.id }.keys.forEach { emit("${user.id}-$it", messageMap(message)) }
                }
                val startId = p["start_id"]?.toIntOrNull() ?: 0
                val onlySent = method == "saveMessage" && p["getOnlySent"] == "1"
                val found = visible(user).filter {
                    it.id > startId && ((it.fromId == user.id && it.toId == partner.id) || (!onlySent && it.fromId == partner.id && it.toId == user.id))
                }.sortedBy { it.id }
                if (method == "getMessageList") found.filter { it.toId == user.id }.forEach { it.read = true }
                val reply = ok().put("messages", array(found) { JSONObject(messageMap(it)) })
                if (method == "getMessageList") reply.put("userinfo", userInfo(user, partner)) else reply
            }

            "getNotifySettings" -> {
                val user = me ?: return needAuth()
                ok().put("notifysettings", array(categories) {
                    JSONObject().put("category_id", it.id).put("category_name", it.name(lang))
                        .put("category_selected", if (it.id in user.mutedCategories) "0" else "1")
                })
            }

            "saveNotification" -> {
                val user = me ?: return needAuth()
                val category = categories.firstOrNull { it.id == p["category_id"] } ?: return error("Категория не найдена")
                if (p["state"] == "off") user.mutedCategories.add(category.id) else user.mutedCategories.remove(category.id)
                ok()
            }

            "getCities" -> {
                val query = p["query"].orEmpty().trim().lowercase()
                val found = cities.filter { (p["country_id"] == null || it.countryId == p["country_id"]) && it.name.lowercase().contains(query) }
                ok().put("cities", array(found.sortedBy { it.name }) {
                    JSONObject().put("city_id", it.id).put("city_name", it.name).put("region_id", it.regionId).put("region_name", it.regionName)
                })
            }

            "getCityMessageList", "saveCityMessage" -> {
                val city = cities.firstOrNull { it.id == p["city_id"] } ?: return error("Город не найден").put("citymessages", JSONArray())
                var onlyFrom: Int? = null
                if (method == "saveCityMessage") {
                    val user = me ?: return needAuth().put("citymessages", JSONArray())
                    val text = p["citymessage_text"].orEmpty().trim()
                    if (text.isEmpty()) return error("Введите сообщение").put("citymessages", JSONArray())
                    val message = CityMessage(nextId++, city.id, user.id, text, System.currentTimeMillis())
                    cityMessages.add(message)
                    emit("city-${city.id}", cityMessageMap(message))
                    if (p["getOnlySent"] == "1") onlyFrom = user.id
                }
                val startId = p["start_id"]?.toIntOrNull() ?: 0
                val found = cityMessages.filter { it.cityId == city.id && it.id > startId && (onlyFrom == null || it.fromId == onlyFrom) }
                ok().put("citymessages", array(found.sortedBy { it.id }) { JSONObject(cityMessageMap(it)) })
            }

            else -> return null
        }
        // A token the server doesn't know: the data is still given, and the app silently forgets the login.
        if (token.isNotEmpty() && me == null && !reply.has("error_code") && method != "login" && method != "checkVerifyCode") {
            reply.put("error", "").put("error_code", "needAuth")
        }
        return reply
    }

    /** VK API: wall.getComments (owner_id, post_id, count, offset, sort, extended). */
    fun vk(method: String, p: Map<String, String>): JSONObject {
        // No access token or API version is read, whereas the VK API rejects calls that lack them.
        if (method != "wall.getComments") {
            return JSONObject().put("error", JSONObject().put("error_code", 3).put("error_msg", "Unknown method passed"))
        }
        val all = vkComments.filter { it.ownerId == p["owner_id"] && it.postId == p["post_id"] }
            .sortedWith(compareBy<VkComment> { it.date }.thenBy { it.id })
            .let { if (p["sort"] == "asc") it else it.reversed() }
        // The count is not capped here, whereas the VK API gives at most 100 comments per call.
        val page = all.drop(p["offset"]?.toIntOrNull() ?: 0).take(p["count"]?.toIntOrNull() ?: 10)
        val response = JSONObject().put("count", all.size)
            .put("items", array(page) { JSONObject().put("id", it.id).put("from_id", it.fromId).put("date", it.date).put("text", it.text) })
        // With extended=1 only profiles are added, whereas the VK API also returns a groups array.
        if (p["extended"] == "1") {
            response.put("profiles", array(page.mapNotNull { vkProfiles[it.fromId] }.distinct()) {
                JSONObject().put("id", it.id).put("first_name", it.firstName).put("last_name", it.lastName).put("photo_100", it.photo)
            })
        }
        return JSONObject().put("response", response)
    }

    private fun postRow(post: Post): JSONObject {
        val author = post.userId?.let { users[it] }
        val vkAuthor = post.vkAuthor?.let { vkProfiles[it] }
        return JSONObject()
            .put("parsed_id", post.id.toString())
            .put("user_id", post.userId?.toString() ?: NULL)
            .put("username", author?.name ?: vkAuthor?.let { it.firstName + " " + it.lastName } ?: "")
            .put("link", post.link ?: NULL)
            .put("text", post.text)
            .put("insdate", display(post.insdate))
            .put("photo", post.photos.firstOrNull() ?: (baseUrl + "photos/noimage.png"))
            .put("user_photo", author?.photo ?: vkAuthor?.photo ?: (baseUrl + "photos/noimage.png"))
            .put("image_count", post.photos.size.toString())
            .put("city_name", nearestCity(post.lat, post.lng).name)
            .put("metro_name", metros.firstOrNull { it.id == post.metroId }?.name ?: NULL)
            .put("district_name", districts.firstOrNull { it.id == post.districtId }?.name ?: NULL)
            .put("has_phone", if (author != null && shownPhone(author, null) != null) "1" else "0")
            .put("has_vk", if (author?.vkId != null || vkAuthor != null) "1" else "0")
            .put("button_text", "")
            .put("ad_text", "")
            .put("title", post.title)
            .put("price", post.price ?: NULL)
            .put("currency_symbol", currency)
            .put("type", 1)
    }

    private fun userInfo(user: User, partner: User) = JSONObject()
        .put("user_name", partner.name)
        .put("user_onlinetext", partner.lastOnline.let {
            when {
                it == null -> "ещё не заходил(а) в приложение"
                System.currentTimeMillis() - it < 5 * 60_000 -> "в сети"
                else -> "был(а) в сети " + display(it)
            }
        })
        .put("user_lastonline", partner.lastOnline?.let { stamp(it) } ?: NULL)
        .put("blocked_to", if ((partner.id to user.id) in blocks) "1" else "0")
        .put("blocked_from", if ((user.id to partner.id) in blocks) "1" else "0")
        .put("unread", unread(user).toString())

    private fun messageMap(m: Message): Map<String, Any> = linkedMapOf(
        "message_id" to m.id.toString(), "user_fromid" to m.fromId.toString(),
        "message_text" to m.text, "message_insdate" to stamp(m.insdate))

    private fun cityMessageMap(m: CityMessage): Map<String, Any> {
        val from = users.getValue(m.fromId)
        return linkedMapOf("citymessage_id" to m.id.toString(), "user_toid" to "0", "user_fromid" to from.id.toString(),
            "citymessage_text" to m.text, "citymessage_insdate" to stamp(m.insdate), "user_name" to from.name, "user_photo" to from.photo)
    }

    private fun signIn(user: User): JSONObject {
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = user.id
        user.lastOnline = System.currentTimeMillis()
        return ok().put("token", token).put("user_id", user.id.toString()).put("user_name", user.name)
            .put("user_phone", user.phone ?: NULL).put("user_vkid", user.vkId ?: NULL).put("user_photo", user.photo)
    }

    private fun newUser(name: String): User {
        val id = nextId++
        return User(id, name, seedPhoto(String.format("%06x", Random(id).nextInt(0x1000000)))).also { users[id] = it }
    }

    private fun seedPhoto(colour: String): String {
        val name = "c$colour.png"
        photos.getOrPut(name) { StubServer.placeholderPng(colour.toInt(16)) }
        return baseUrl + "photos/" + name
    }

    private fun livePost(id: String?) = id?.toIntOrNull()?.let { posts[it] }?.takeIf { !it.deleted }
    private fun postCount(user: User) = posts.values.count { it.userId == user.id && !it.deleted }
    private fun shownPhone(user: User, viewer: User?) = user.phone?.takeIf { !user.hidePhone || viewer?.id == user.id }
    private fun visible(user: User) = messages.filter { (it.fromId == user.id || it.toId == user.id) && user.id !in it.hiddenFor }
    private fun unread(user: User) = visible(user).count { it.toId == user.id && !it.read }
    private fun nearestCity(lat: Double, lng: Double) = cities.minByOrNull { metres(lat, lng, it.lat, it.lng) }!!
    private fun Named.name(lang: String) = if (lang == "ru" || nameEn == null) name else nameEn
    private fun ago(minutes: Int) = startMillis - minutes * 60_000L

    private fun metres(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
        return 2 * 6_371_000.0 * asin(sqrt(a))
    }

    private fun time(millis: Long, pattern: String) =
        LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern(pattern))
    private fun stamp(millis: Long) = time(millis, "yyyy-MM-dd HH:mm:ss")
    private fun display(millis: Long) = time(millis, "dd.MM.yyyy HH:mm")
    private fun day(millis: Long) = time(millis, "dd.MM.yyyy")

    private fun ok() = JSONObject().put("success", true)
    private fun error(text: String) = JSONObject().put("success", false).put("error", text)
    private fun needAuth() = JSONObject().put("success", false).put("error", "Войдите в приложение").put("error_code", "needAuth")

    private fun <T> array(items: Iterable<T>, row: (T) -> JSONObject): JSONArray {
        val array = JSONArray()
        items.forEach { array.put(row(it)) }
        return array
    }

    private fun JSONArray.forEach(action: (JSONObject) -> Unit) {
        for (i in 0 until length()) action(getJSONObject(i))
    }

    private fun JSONObject.str(key: String): String? = if (isNull(key)) null else getString(key)

    companion object {
        private const val PAGE = 20
        private val NULL: Any = JSONObject.NULL
    }
}
