/*
 * Compose screens for signing in: a splash with the logo and a spinner, and an auth card whose
 * content switches on the view model's current step. Every step reads and writes the view model's
 * fields directly (email, password, codes, new password) and calls its actions. The view model
 * owns the step, the loading flag, the error and the resend countdown, so these composables keep
 * no state of their own beyond the scroll position. Shared helpers give each step the same title,
 * field styling and a primary button that shows a spinner and disables itself while a request
 * runs.
 */
package com.drarirel.app.ui.auth

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.drarirel.app.R
import com.drarirel.app.ui.shared.CosmicBackground
import com.drarirel.app.ui.shared.GradientText
import com.drarirel.app.ui.shared.glassCard
import com.drarirel.app.ui.theme.ThresholdColors
import com.drarirel.app.viewmodels.AuthViewModel
import com.drarirel.app.viewmodels.AuthViewModel.AuthStep

/** Shown while a saved session is checked. */
@Composable
fun SplashScreen() {
    // The background is drawn first inside the Box, so the logo column sits on top of it, centred
    // both ways by the Box's alignment.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CosmicBackground()
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(24.dp)) {
            Image(painterResource(R.drawable.logo), contentDescription = stringResource(R.string.app_name), modifier = Modifier.size(96.dp))
            CircularProgressIndicator(color = ThresholdColors.vcPurpleLight)
        }
    }
}

/** Sign-in, the 2FA code and the password reset, one step at a time as [AuthViewModel.step] says. */
@Composable
fun AuthScreen(authVM: AuthViewModel) {
    // Every step but the first goes back to sign-in, as the view model's own back action does.
    BackHandler(enabled = authVM.step != AuthStep.SIGN_IN) { authVM.backToSignIn() }
    // The background fills the whole Box behind the scrolling column, so it stays put while the
    // content scrolls over it.
    Box(Modifier.fillMaxSize()) {
        CosmicBackground()
        // The inset and keyboard padding come before the scroll, so the scrollable area shrinks
        // when the keyboard opens and lower fields can still be scrolled above it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        ) {
            // No content description, because the app name is shown as text right below the logo.
            Image(painterResource(R.drawable.logo), contentDescription = null, modifier = Modifier.size(72.dp))
            GradientText(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
            Column(
                modifier = Modifier.fillMaxWidth().glassCard().padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The when covers all five AuthStep values with no else, so each new AuthStep
                // value needs its own branch here.
                when (authVM.step) {
                    AuthStep.SIGN_IN -> SignInStep(authVM)
                    AuthStep.VERIFY_CODE -> VerifyCodeStep(authVM)
                    AuthStep.FORGOT_PASSWORD -> ForgotPasswordStep(authVM)
                    AuthStep.RESET_CODE -> ResetCodeStep(authVM)
                    AuthStep.NEW_PASSWORD -> NewPasswordStep(authVM)
                }
                // The error line sits below whichever step is showing and disappears while the
                // view model's error is null.
                authVM.error?.let { Text(it, color = ThresholdColors.vcCoral, style = MaterialTheme.typography.bodyMedium) }
            }
        }
    }
}

/**
 * The first step; ForgotPasswordStep edits the same email property, so an address typed here is
 * already filled in there.
 */
@Composable
private fun ColumnScope.SignInStep(authVM: AuthViewModel) {
    StepTitle("Welcome back", "Use the e-mail and password of your campaign account.")
    AuthField(authVM.email, { authVM.email = it }, "Email", KeyboardType.Email)
    AuthField(authVM.password, { authVM.password = it }, "Password", KeyboardType.Password, secret = true)
    PrimaryButton("Sign in", authVM.isLoading) { authVM.signIn() }
    // This link only asks the view model to change step; the card follows whatever step it then
    // holds.
    TextButton(onClick = { authVM.goToForgotPassword() }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
        Text("Forgot password?", color = ThresholdColors.vcSlate)
    }
}

@Composable
private fun ColumnScope.VerifyCodeStep(authVM: AuthViewModel) {
    // The address is trimmed for display only; the stored email keeps any spaces that were typed.
    StepTitle("Check your e-mail", "Enter the 6-digit code we sent to ${authVM.email.trim()}.")
    // Input is cleaned on every change: non-digits are dropped and the rest is cut to 6, so
    // pasting "12 34-567" stores "123456".
    AuthField(authVM.verificationCode, { authVM.verificationCode = it.filter(Char::isDigit).take(6) }, "Verification code", KeyboardType.NumberPassword)
    PrimaryButton("Verify", authVM.isLoading) { authVM.verifyCode() }
    // The link stays disabled until the countdown reaches 0; while it is positive the label counts
    // down, for example "Resend code in 30s".
    TextButton(
        onClick = { authVM.resendCode() },
        enabled = authVM.resendCooldown == 0,
        modifier = Modifier.align(Alignment.CenterHorizontally),
    ) {
        Text(if (authVM.resendCooldown > 0) "Resend code in ${authVM.resendCooldown}s" else "Resend code", color = ThresholdColors.vcSlate)
    }
    BackToSignIn(authVM)
}

/**
 * Shares the sign-in email field, so the address already typed carries over; sending the code is
 * left to forgotPassword().
 */
@Composable
private fun ColumnScope.ForgotPasswordStep(authVM: AuthViewModel) {
    StepTitle("Reset your password", "We'll e-mail you a code to set a new one.")
    AuthField(authVM.email, { authVM.email = it }, "Email", KeyboardType.Email)
    PrimaryButton("Send reset code", authVM.isLoading) { authVM.forgotPassword() }
    BackToSignIn(authVM)
}

@Composable
private fun ColumnScope.ResetCodeStep(authVM: AuthViewModel) {
    StepTitle("Enter the reset code", "Enter the 6-digit code we sent to ${authVM.email.trim()}.")
    // Same digit filter and 6-character cap as the sign-in code, and it writes the same
    // verificationCode property.
    AuthField(authVM.verificationCode, { authVM.verificationCode = it.filter(Char::isDigit).take(6) }, "Reset code", KeyboardType.NumberPassword)
    PrimaryButton("Continue", authVM.isLoading) { authVM.verifyResetCode() }
    BackToSignIn(authVM)
}

@Composable
private fun ColumnScope.NewPasswordStep(authVM: AuthViewModel) {
    // The subtitle states the minimum, but this composable does not check the length before
    // calling setNewPassword().
    StepTitle("Choose a new password", "At least 8 characters.")
    AuthField(authVM.newPasswordField, { authVM.newPasswordField = it }, "New password", KeyboardType.Password, secret = true)
    PrimaryButton("Set new password", authVM.isLoading) { authVM.setNewPassword() }
    BackToSignIn(authVM)
}

/**
 * Two plain Texts with no container of their own, so they stack in the caller's Column and take
 * its 12dp spacing.
 */
@Composable
private fun StepTitle(title: String, subtitle: String) {
    Text(title, color = Color.White, style = MaterialTheme.typography.titleLarge)
    Text(subtitle, color = ThresholdColors.vcSlate, style = MaterialTheme.typography.bodyMedium)
}

/**
 * One styled single-line field for every step; secret masks the text, and keyboardType only picks
 * the on-screen keyboard, it does not check the input.
 */
@Composable
private fun AuthField(value: String, onValueChange: (String) -> Unit, label: String, keyboardType: KeyboardType, secret: Boolean = false) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth(),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            focusedLabelColor = ThresholdColors.vcPurpleLight,
            unfocusedLabelColor = ThresholdColors.vcSlate,
            focusedBorderColor = ThresholdColors.vcPurpleLight,
            unfocusedBorderColor = Color.White.copy(alpha = 0.2f),
            cursorColor = Color.White,
        ),
    )
}

/**
 * While isLoading the button is disabled and shows an 18dp spinner instead of its label, so a
 * second tap does not fire onClick again.
 */
@Composable
private fun PrimaryButton(label: String, isLoading: Boolean, onClick: () -> Unit) {
    Button(onClick = onClick, enabled = !isLoading, modifier = Modifier.fillMaxWidth()) {
        if (isLoading) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
        else Text(label)
    }
}

/**
 * Each later step ends with this link; it calls the same backToSignIn() as the system back
 * handling in AuthScreen.
 */
@Composable
private fun ColumnScope.BackToSignIn(authVM: AuthViewModel) {
    TextButton(onClick = { authVM.backToSignIn() }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
        Text("Back to sign in", color = ThresholdColors.vcSlate, textAlign = TextAlign.Center)
    }
}
