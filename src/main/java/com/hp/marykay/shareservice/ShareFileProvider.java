/*
 * Empty subclass of the androidx FileProvider; all of its URI-serving behaviour is inherited.
 */
package com.hp.marykay.shareservice;

import androidx.core.content.FileProvider;

public class ShareFileProvider extends FileProvider {
}
