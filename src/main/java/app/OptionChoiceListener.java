/*
 * Handles picks in the launcher's multi-option selectors, where kind, fixed at construction,
 * chooses which integer preference stores the picked index. For kinds 0 to 5 and the default, the
 * handler saves the index and moves the cursor. It then pulses the wrapper and shows a note for
 * the choice, taken from a LauncherActivity table or built here. Kind 7 only saves the index and
 * rebuilds the activity when the pick differs from the current theme. Every write uses apply, so
 * saving to disk finishes in the background.
 */
package app;

import android.widget.LinearLayout;

import com.solsarex.port.LauncherActivity;

// Seletor de opção. `kind` escolhe a preferência que o handler grava.
public final class OptionChoiceListener implements AnimatedView.IntChoiceListener {
    public final int kind;
    public final LauncherActivity activity;
    public final AnimatedView target;
    public final LinearLayout wrap;

    public OptionChoiceListener(LauncherActivity activity, AnimatedView target, LinearLayout wrap, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.target = target;
        this.wrap = wrap;
    }

    /**
     * optionIndex indexes the note tables and pipelineCodes directly, so it must lie within each
     * of them. The sharpness case has four notes, so only indices 0 to 3 are valid there.
     */
    @Override
    public final void onOptionSelected(int optionIndex) {
        switch (kind) {
                case 0:
                    activity.prefs.edit().putInt("menu_resolution_v4", optionIndex).apply();
                    // The horizontal fraction is the centre of the chosen slot out of seven equal
                    // slots: index 2 gives 2.5 / 7, about 0.357. The last argument is read from
                    // pipelineCodes at the same index.
                    activity.alignCursorToView(target, (optionIndex + 0.5F) / 7,
                            LauncherActivity.pipelineCodes[optionIndex]);
                    LauncherActivity.pulseView(wrap);
                    activity.showNote(LauncherActivity.resolutionDescriptions[optionIndex]);
                    break;
                case 1:
                    activity.prefs.edit().putInt("menu_sharpness", optionIndex).apply();
                    // Same centring over four slots: index 3 gives 3.5 / 4 = 0.875.
                    activity.alignCursorToView(target, (optionIndex + 0.5F) / 4, 12);
                    LauncherActivity.pulseView(wrap);
                    activity.showNote(new String[]{"Nitidez desligada: a imagem como sai do jogo.",
                            "Nitidez baixa: realça um pouco as bordas e os textos.",
                            "Nitidez média: bordas e cenário mais definidos, sem halos.",
                            "Nitidez alta: o máximo de detalhe; pode realçar o serrilhado."}[optionIndex]);
                    break;
                case 2:
                    activity.prefs.edit().putInt("menu_framegen", optionIndex).apply();
                    activity.alignCursorToView(target, (optionIndex + 0.5F) / 4,
                            optionIndex == 0 ? 11 : 1);
                    LauncherActivity.pulseView(wrap);
                    activity.showNote(LauncherActivity.frameGenDescriptions[optionIndex]);
                    break;
                case 3:
                    activity.prefs.edit().putInt("menu_framegen_mode", optionIndex).apply();
                    // Two slots here, so index 0 lands at 0.25 and index 1 at 0.75.
                    activity.alignCursorToView(target, (optionIndex + 0.5F) / 2,
                            optionIndex == 0 ? 10 : 5);
                    LauncherActivity.pulseView(wrap);
                    activity.showNote(LauncherActivity.frameGenModeDescriptions[optionIndex]);
                    break;
                case 4:
                    activity.prefs.edit().putInt("menu_screen_hz", optionIndex).apply();
                    activity.alignCursorToView(target, (optionIndex + 0.5F) / 4,
                            optionIndex == 0 ? 12 : 2);
                    LauncherActivity.pulseView(wrap);
                    activity.showNote(LauncherActivity.screenHzDescriptions[optionIndex]);
                    break;
                case 5:
                    activity.prefs.edit().putInt("menu_fps", optionIndex).apply();
                    // Three slots: index 1 gives 1.5 / 3 = 0.5.
                    activity.alignCursorToView(target, (optionIndex + 0.5F) / 3, 12);
                    LauncherActivity.pulseView(wrap);
                    // The note embeds the number stored in fpsOptions at the same index, so
                    // fpsOptions must line up with the three selector slots.
                    activity.showNote("Limite de " + LauncherActivity.fpsOptions[optionIndex]
                            + " FPS, fixo (20 e 24 deixam o aparelho folgado e estável; 30 é o padrão do jogo).");
                    break;
                case 7:
                    // Unlike the other kinds, this one moves no cursor, pulses nothing and shows
                    // no note.
                    activity.prefs.edit().putInt("menu_game_v2", optionIndex).apply();
                    // The views read the theme only when they are made, so the launcher is built
                    // again in the chosen game.
                    if (optionIndex != Palette2.theme) activity.recreate();
                    break;
            default:
                // Any kind other than 0 to 5 and 7 lands here. The cursor always sits at 0.5 whatever
                // the index.
                activity.prefs.edit().putInt("menu_screen_v3", optionIndex).apply();
                // Only the second argument depends on the index: index 0 passes 7, every other
                // index passes 8.
                activity.alignCursorToView(target, 0.5F, optionIndex == 0 ? 7 : 8);
                LauncherActivity.pulseView(wrap);
                activity.showNote(LauncherActivity.screenModeDescriptions[optionIndex]);
                break;
        }
    }
}
