/** Every run, tests and the runner alike: getInstallerPackageName answers as Android does. */
@GetInstallerPackageNameMode(GetInstallerPackageNameMode.Mode.REALISTIC)
package com.branetor;

import org.robolectric.annotation.GetInstallerPackageNameMode;
