/*
 * Builds the first wizard page: an image on the left, a welcome text, a purpose chooser and a link
 * that opens an administrator guide. onInitialize ends the splash process, fills the chooser with
 * the purposes the configuration allows and preselects the current one. onDisplay hides the
 * Previous button, and collectData stores the chosen purpose in the configuration options. Opening
 * the guide uses the first existing file among the configured paths, or reports a warning when
 * none exists.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.InstallWizard.WizardPurpose;
import com.sap.businessone.installer.wizard.collector.ButtonAccess.ButtonKey;
import com.sap.businessone.installer.wizard.collector.gui.swing.component.HyperlinkPane;
import com.sap.businessone.installer.wizard.collector.gui.swing.subpanel.PurposeSelectionPanel;

import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SpringLayout;

public final class WelcomePanel extends AbstractWizardPanel {

    private static final long serialVersionUID = 1L;
    
    private static final URL URL_IMAGE = WelcomePanel.class.getResource("/resources/images/sap_welcome.png");
    
    /**
     * These are instance fields, initialised after super(wizard) returns and before the
     * constructor body, so configuration() runs on the already constructed base panel.
     */
    private final TString TEXT_TITLE = configuration().translate("Welcome.title");
    private final TString TEXT_MESSAGE = configuration().translate("Welcome.message");
    private final TString TEXT_LINK = configuration().translate("Welcome.link.adminguide");
    
    private final PurposeSelectionPanel panelPurposeSelection;

    public WelcomePanel(InstallWizard wizard) {
        super(wizard);
        
        JTextArea txtrWelcome = new JTextArea();
        txtrWelcome.setLineWrap(true);
        txtrWelcome.setWrapStyleWord(true);
        txtrWelcome.setEditable(false);
        txtrWelcome.setText(TEXT_MESSAGE.toString());
        
        JLabel imageSAP = new JLabel(new ImageIcon(URL_IMAGE));
        
        HyperlinkPane hlpnAdminGuide = new HyperlinkPane(wizard.getMachine());
        hlpnAdminGuide.setText(TEXT_LINK.toString());
        hlpnAdminGuide.setHyperlink(this::openAdminGuide);

        SpringLayout layoutOfMainPanel = new SpringLayout();
        // Every component right of the image starts 18 pixels past its east edge and ends 10
        // pixels before the panel's east edge.
        layoutOfMainPanel.putConstraint(SpringLayout.WEST, hlpnAdminGuide, 18, SpringLayout.EAST, imageSAP);
        layoutOfMainPanel.putConstraint(SpringLayout.EAST, hlpnAdminGuide, -10, SpringLayout.EAST, this);
        layoutOfMainPanel.putConstraint(SpringLayout.SOUTH, txtrWelcome, 50, SpringLayout.NORTH, this);
        layoutOfMainPanel.putConstraint(SpringLayout.WEST, txtrWelcome, 18, SpringLayout.EAST, imageSAP);
        layoutOfMainPanel.putConstraint(SpringLayout.EAST, txtrWelcome, -10, SpringLayout.EAST, this);
        layoutOfMainPanel.putConstraint(SpringLayout.NORTH, txtrWelcome, 10, SpringLayout.NORTH, this);
        layoutOfMainPanel.putConstraint(SpringLayout.NORTH, imageSAP, 0, SpringLayout.NORTH, this);
        layoutOfMainPanel.putConstraint(SpringLayout.WEST, imageSAP, 0, SpringLayout.WEST, this);
        // The image spans from the panel's top down to 295 pixels, and the link's bottom is tied
        // to that same edge.
        layoutOfMainPanel.putConstraint(SpringLayout.SOUTH, imageSAP, 295, SpringLayout.NORTH, this);
        layoutOfMainPanel.putConstraint(SpringLayout.NORTH, hlpnAdminGuide, -30, SpringLayout.SOUTH, this);
        layoutOfMainPanel.putConstraint(SpringLayout.SOUTH, hlpnAdminGuide, 0, SpringLayout.SOUTH, imageSAP);
        add(imageSAP);
        add(txtrWelcome);
        add(hlpnAdminGuide);

        panelPurposeSelection = new PurposeSelectionPanel();
        // The chooser fills the space between the welcome text, 6 pixels below it, and the link, 6
        // pixels above it.
        layoutOfMainPanel.putConstraint(SpringLayout.NORTH, panelPurposeSelection, 6, SpringLayout.SOUTH, txtrWelcome);
        layoutOfMainPanel.putConstraint(SpringLayout.WEST, panelPurposeSelection, 18, SpringLayout.EAST, imageSAP);
        layoutOfMainPanel.putConstraint(SpringLayout.SOUTH, panelPurposeSelection, -6, SpringLayout.NORTH, hlpnAdminGuide);
        layoutOfMainPanel.putConstraint(SpringLayout.EAST, panelPurposeSelection, -10, SpringLayout.EAST, this);
        add(panelPurposeSelection);

        setLayout(layoutOfMainPanel);
    }

    private void openAdminGuide() {
        // The ORIG_PATH value is prepended to each configured path with no separator added, so for
        // a prefix P and an entry E the checked file is P followed directly by E.
        String origPath = wizard.getMachine().accessShell().getEnv("ORIG_PATH");
        List<String> paths = configuration().parameters().asList(Parameter.PathToAdminGuide);

        // Paths are tried in list order, and only the first one that exists is opened.
        Optional<String> guidePath = paths.stream()
            .map(path -> origPath + path)
            .filter(wizard.getMachine().accessFilesystem()::exists).findFirst();

        if (guidePath.isPresent()) {
            wizard.getMachine().accessFilesystem().open(guidePath.get());
            return;
        }

        wizard.getCollectorHandler().reportWarning(Translation.getString("notification.generic.warning.title"),
                Translation.getString("notification.admin_guide.missing"));
    }

    @Override
    public String getTitle() {
        return TEXT_TITLE.toString();
    }
    
    private void killSplash() {
        String pid = machine().accessShell()
            .getEnv("SPLASH_PID");
        // An empty SPLASH_PID means there is no process to end, so kill runs only when a PID is
        // set.
        if (!pid.isEmpty()) {
            machine().accessShell()
                .execute("/bin/kill", pid);
        }
    }
    
    @Override
    protected void onInitialize(WizardPurpose purpose) {
        killSplash();

        // Options are added in this fixed order, skipping purposes the configuration does not
        // allow, and the given purpose is selected only after all of them are present.
        Stream.of(WizardPurpose.INSTALLATION, WizardPurpose.RECONFIGURATION, WizardPurpose.VERIFICATION,
                WizardPurpose.UNINSTALLATION)
                .filter(configuration().options()::isAllowed)
                .forEach(panelPurposeSelection::addOption);
        
        panelPurposeSelection.select(purpose);
    }
    
    @Override
    protected void onDisplay(WizardPurpose purpose) {
        setupButton(ButtonKey.PREVIOUS, button -> button.setVisible(false));
    }
    
    @Override
    public void collectData() {
        configuration().options().set(panelPurposeSelection.getSelectedPurpose());
    }

}
