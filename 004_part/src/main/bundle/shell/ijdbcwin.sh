#!/bin/sh
"{jre}" -Dinstall.root="{install.path}" -cp "{install.path}{/}lib{/}ijdbc.{jar}{:}{install.path}{/}lib{/}{client.jar}.{jar}" IjdbcWin "$@"
