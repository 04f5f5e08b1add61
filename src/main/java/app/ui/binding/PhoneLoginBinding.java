/*
 * Binds the phone sign-in screen from activity_phone_login. It holds two input groups, one for the
 * phone number with a country code spinner and one for the confirmation code, plus annotation
 * texts, a loading panel, a privacy line and two request buttons. inflate always goes through
 * bind, which resolves all eleven children by ID in declaration order and builds the binding only
 * when none is missing. The first missing ID is converted to its resource name and thrown as a
 * NullPointerException, so later lookups are not attempted. The class defines no getRoot accessor.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;
import ru.fenretia.talnoria.R;

/**
 * View binding активити авторизации по номеру телефона
 */
public final class PhoneLoginBinding {

    /**
     * The view root.
     */
    private final RelativeLayout rootView;

    /**
     * Заготовленная строка авторизации по номеру телефона.
     */
    public final TextView annotate;
    /**
     * Заготовленная строка авторизации с вводом кода подтверждения.
     */
    public final TextView annotateVerify;
    /**
     * Список телефонных кодов стран.
     */
    public final Spinner countryPhoneCode;
    /**
     * Контейнер авторизации по телефона (группа полей).
     */
    public final RelativeLayout inputPhone;
    /**
     * Контейнер авторизации по коду подтверждения (группа полей).
     */
    public final RelativeLayout inputVerifyCode;
    /**
     * Контейнер прогресса (загрузки).
     */
    public final RelativeLayout loadingPanel;
    /**
     * Строка политики конфиденциальности.
     */
    public final TextView loginPrivacy;
    /**
     * Поле ввода номера телефона.
     */
    public final EditText phoneEditText;
    /**
     * Кнопка запроса авторизации с помощью звонка.
     */
    public final Button sendVerifyCall;
    /**
     * Кнопка запроса кода подтверждения.
     */
    public final Button sendVerifyCodeButton;
    /**
     * Поле ввода кода подтверждения.
     */
    public final EditText verifyCodeEditText;

    /**
     * Takes the root plus the eleven children in the same order that bind resolves them.
     * Reordering parameters of the same type, such as the three RelativeLayouts or the two
     * Buttons, would still compile but would silently swap the fields.
     */
    private PhoneLoginBinding(RelativeLayout rootView, TextView annotate, TextView annotateVerify, Spinner countryPhoneCode, RelativeLayout inputPhone, RelativeLayout inputVerifyCode, RelativeLayout loadingPanel, TextView loginPrivacy, EditText phoneEditText, Button sendVerifyCall, Button sendVerifyCodeButton, EditText verifyCodeEditText) {
        this.rootView = rootView;
        this.annotate = annotate;
        this.annotateVerify = annotateVerify;
        this.countryPhoneCode = countryPhoneCode;
        this.inputPhone = inputPhone;
        this.inputVerifyCode = inputVerifyCode;
        this.loadingPanel = loadingPanel;
        this.loginPrivacy = loginPrivacy;
        this.phoneEditText = phoneEditText;
        this.sendVerifyCall = sendVerifyCall;
        this.sendVerifyCodeButton = sendVerifyCodeButton;
        this.verifyCodeEditText = verifyCodeEditText;
    }

    /**
     * The view is inflated detached and attached afterwards, so layout parameters come from parent
     * and bind sees the same root either way. Passing attachToParent true with a null parent
     * throws NullPointerException at addView.
     */
    public static PhoneLoginBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_phone_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Lookups run from annotate down to verifyCodeEditText in field order, and only the earliest
     * absent child is reported. For example, a layout missing both inputPhone and loginPrivacy
     * yields a message naming inputPhone.
     */
    public static PhoneLoginBinding bind(View rootView) {
        int id;
        missingId:
        {
            id = R.id.annotate;
            TextView annotate = ViewBindings.findChildViewById(rootView, id);
            if (annotate == null) {
                break missingId;
            }

            id = R.id.annotateVerify;
            TextView annotateVerify = ViewBindings.findChildViewById(rootView, id);
            if (annotateVerify == null) {
                break missingId;
            }

            id = R.id.countryPhoneCode;
            // A view found under an ID but of another type fails the assignment's cast with
            // ClassCastException, not with the missing-view message.
            Spinner countryPhoneCode = ViewBindings.findChildViewById(rootView, id);
            if (countryPhoneCode == null) {
                break missingId;
            }

            // inputPhone, inputVerifyCode and loadingPanel are all RelativeLayouts, so a swapped
            // ID would bind without error to the wrong container.
            id = R.id.inputPhone;
            RelativeLayout inputPhone = ViewBindings.findChildViewById(rootView, id);
            if (inputPhone == null) {
                break missingId;
            }

            id = R.id.inputVerifyCode;
            RelativeLayout inputVerifyCode = ViewBindings.findChildViewById(rootView, id);
            if (inputVerifyCode == null) {
                break missingId;
            }

            id = R.id.loadingPanel;
            RelativeLayout loadingPanel = ViewBindings.findChildViewById(rootView, id);
            if (loadingPanel == null) {
                break missingId;
            }

            id = R.id.loginPrivacy;
            TextView loginPrivacy = ViewBindings.findChildViewById(rootView, id);
            if (loginPrivacy == null) {
                break missingId;
            }

            id = R.id.phoneEditText;
            EditText phoneEditText = ViewBindings.findChildViewById(rootView, id);
            if (phoneEditText == null) {
                break missingId;
            }

            id = R.id.sendVerifyCall;
            Button sendVerifyCall = ViewBindings.findChildViewById(rootView, id);
            if (sendVerifyCall == null) {
                break missingId;
            }

            id = R.id.sendVerifyCodeButton;
            Button sendVerifyCodeButton = ViewBindings.findChildViewById(rootView, id);
            if (sendVerifyCodeButton == null) {
                break missingId;
            }

            id = R.id.verifyCodeEditText;
            EditText verifyCodeEditText = ViewBindings.findChildViewById(rootView, id);
            if (verifyCodeEditText == null) {
                break missingId;
            }

            // The root is cast to RelativeLayout last, after all eleven children are found.
            return new PhoneLoginBinding((RelativeLayout) rootView, annotate, annotateVerify, countryPhoneCode, inputPhone, inputVerifyCode, loadingPanel, loginPrivacy, phoneEditText, sendVerifyCall, sendVerifyCodeButton, verifyCodeEditText);
        }
        // Reached only through a break, when id still holds the ID whose lookup returned null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

}
