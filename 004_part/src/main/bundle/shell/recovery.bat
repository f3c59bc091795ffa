@echo off
"{jre}" -Dinstall.root="{install.path}" -cp "{install.path}{/}lib{/}{client.jar}.{jar}" Recovery %*
