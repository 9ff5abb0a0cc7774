package de.nornera.lotto;

import androidx.core.content.FileProvider;

/**
 * Shares lotto.csv under the authority de.nornera.lotto.pro.provider, with the paths of
 * res/xml/provider_paths.xml.
 */
public class FileProv extends FileProvider {
}
