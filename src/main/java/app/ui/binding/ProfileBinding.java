/*
 * Binds the user profile screen from activity_profile. It holds the sign-in, call, comment,
 * message, edit and logout buttons, a phone-hiding switch, rating widgets, the post list with its
 * refresh container, and the user's name field and photo. inflate delegates to bind, which
 * resolves seventeen children by ID one by one and constructs the binding only after all are
 * present. The first absent child aborts the chain and is reported by resource name through a
 * NullPointerException. The binding sets no visibility or content; it only holds the references.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.viewbinding.ViewBindings;
import ru.fenretia.talnoria.R;

/**
 * View binding для активити профиля пользователя.
 */
public final class ProfileBinding {

    /**
     * The view root.
     */
    private final RelativeLayout rootView;

    /**
     * Кнопка авторизации VK.
     */
    public final Button authButtonVk;
    /**
     * Кнопка авторизации по номеру телефона.
     */
    public final Button authPhoneButton;
    /**
     * Кнопка вызова телефонной связи.
     */
    public final Button buttonCall;
    /**
     * Кнопка добавления коментария.
     */
    public final Button buttonComment;
    /**
     * Кнопка редактирования профиля.
     */
    public final Button buttonEditprofile;
    /**
     * Looked up under the ID buttonInvk, sixth in bind's order.
     */
    public final Button buttonInvk;
    /**
     * Кнопка выхода из аккаунта.
     */
    public final Button buttonLogout;
    /**
     * Кнопка вызова сообщений.
     */
    public final Button buttonMessage;
    /**
     * Переключатель скрытия номера телефона.
     */
    public final SwitchCompat hidePhone;
    /**
     * Рейтинг профиля.
     */
    public final RatingBar ratingBar;
    /**
     * Список публикаций.
     */
    public final RecyclerView recyclerView;
    /**
     * Контейнер обновления информации.
     */
    public final SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Строка количества публикаций.
     */
    public final TextView userPostCount;
    /**
     * Строка пользовательского рейтинг
     */
    public final TextView userRate;
    /**
     * Контейнер информации профиля.
     */
    public final RelativeLayout userInfo;
    /**
     * Поле ввода имени пользователя.
     */
    public final EditText username;
    /**
     * Фотография пользователя.
     */
    public final ImageView userPhoto;

    /**
     * Parameter order matches bind's lookup order. Eight parameters are Buttons, so swapping two
     * of them still compiles but binds the wrong views.
     */
    private ProfileBinding(RelativeLayout rootView, Button authButtonVk, Button authPhoneButton, Button buttonCall, Button buttonComment, Button buttonEditprofile, Button buttonInvk, Button buttonLogout, Button buttonMessage, SwitchCompat hidePhone, RatingBar ratingBar, RecyclerView recyclerView, SwipeRefreshLayout swipeRefreshLayout, TextView userPostCount, TextView userRate, RelativeLayout userInfo, EditText username, ImageView userPhoto) {
        this.rootView = rootView;
        this.authButtonVk = authButtonVk;
        this.authPhoneButton = authPhoneButton;
        this.buttonCall = buttonCall;
        this.buttonComment = buttonComment;
        this.buttonEditprofile = buttonEditprofile;
        this.buttonInvk = buttonInvk;
        this.buttonLogout = buttonLogout;
        this.buttonMessage = buttonMessage;
        this.hidePhone = hidePhone;
        this.ratingBar = ratingBar;
        this.recyclerView = recyclerView;
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.userPostCount = userPostCount;
        this.userRate = userRate;
        this.userInfo = userInfo;
        this.username = username;
        this.userPhoto = userPhoto;
    }

    /**
     * Inflates detached and attaches by hand afterwards, keeping layout parameters from parent. A
     * true attachToParent with a null parent throws NullPointerException at addView.
     */
    public static ProfileBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_profile, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each step stores the ID in id before looking it up, so a break lands with id set to the
     * failing lookup. For example, if buttonCall is absent, the first two buttons are found, id is
     * R.id.buttonCall, and the message names it.
     */
    public static ProfileBinding bind(View rootView) {
        int id;
        missingId:
        {
            id = R.id.authButtonVk;
            Button authButtonVk = ViewBindings.findChildViewById(rootView, id);
            if (authButtonVk == null) {
                break missingId;
            }

            id = R.id.authPhoneButton;
            Button authPhoneButton = ViewBindings.findChildViewById(rootView, id);
            if (authPhoneButton == null) {
                break missingId;
            }

            id = R.id.buttonCall;
            Button buttonCall = ViewBindings.findChildViewById(rootView, id);
            if (buttonCall == null) {
                break missingId;
            }

            id = R.id.buttonComment;
            Button buttonComment = ViewBindings.findChildViewById(rootView, id);
            if (buttonComment == null) {
                break missingId;
            }

            id = R.id.buttonEditprofile;
            Button buttonEditprofile = ViewBindings.findChildViewById(rootView, id);
            if (buttonEditprofile == null) {
                break missingId;
            }

            id = R.id.buttonInvk;
            Button buttonInvk = ViewBindings.findChildViewById(rootView, id);
            if (buttonInvk == null) {
                break missingId;
            }

            id = R.id.buttonLogout;
            Button buttonLogout = ViewBindings.findChildViewById(rootView, id);
            if (buttonLogout == null) {
                break missingId;
            }

            id = R.id.buttonMessage;
            Button buttonMessage = ViewBindings.findChildViewById(rootView, id);
            if (buttonMessage == null) {
                break missingId;
            }

            // The view under hidePhone must be an androidx SwitchCompat; a platform
            // android.widget.Switch with this ID fails the assignment with ClassCastException.
            id = R.id.hidePhone;
            SwitchCompat hidePhone = ViewBindings.findChildViewById(rootView, id);
            if (hidePhone == null) {
                break missingId;
            }

            id = R.id.ratingBar;
            RatingBar ratingBar = ViewBindings.findChildViewById(rootView, id);
            if (ratingBar == null) {
                break missingId;
            }

            // The recyclerView field comes from the ID rv, which is searched only inside this
            // root.
            id = R.id.rv;
            RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }

            // swipeRefreshLayout and recyclerView are found independently by ID; bind does not
            // check that the list sits inside the refresh container.
            id = R.id.swipeRefreshLayout;
            SwipeRefreshLayout swipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
            if (swipeRefreshLayout == null) {
                break missingId;
            }

            id = R.id.userPostCount;
            TextView userPostCount = ViewBindings.findChildViewById(rootView, id);
            if (userPostCount == null) {
                break missingId;
            }

            // userRate is a TextView separate from ratingBar, and both are required, so a layout
            // with only one of them fails in bind.
            id = R.id.userRate;
            TextView userRate = ViewBindings.findChildViewById(rootView, id);
            if (userRate == null) {
                break missingId;
            }

            // The IDs userinfo and userphoto are lowercase while the fields are camel case; only
            // the IDs matter for lookup.
            id = R.id.userinfo;
            RelativeLayout userInfo = ViewBindings.findChildViewById(rootView, id);
            if (userInfo == null) {
                break missingId;
            }

            id = R.id.username;
            EditText username = ViewBindings.findChildViewById(rootView, id);
            if (username == null) {
                break missingId;
            }

            id = R.id.userphoto;
            ImageView userPhoto = ViewBindings.findChildViewById(rootView, id);
            if (userPhoto == null) {
                break missingId;
            }

            // The seventeen children are passed in declaration order, and rootView is cast to
            // RelativeLayout only here, after every lookup has succeeded.
            return new ProfileBinding((RelativeLayout) rootView, authButtonVk, authPhoneButton, buttonCall, buttonComment, buttonEditprofile, buttonInvk, buttonLogout, buttonMessage, hidePhone, ratingBar, recyclerView, swipeRefreshLayout, userPostCount, userRate, userInfo, username, userPhoto);
        }
        // getResourceName resolves the failing ID to its full resource name; an ID unknown to
        // these resources would throw Resources.NotFoundException instead.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
