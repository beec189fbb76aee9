/*
 * Declares an empty ViewModel subclass that adds no state or behaviour.
 */
package com.evsanex.hlscreens.main.privacypolicy;

import androidx.lifecycle.ViewModel;

public class PrivacyPolicyViewModel extends ViewModel {

}
